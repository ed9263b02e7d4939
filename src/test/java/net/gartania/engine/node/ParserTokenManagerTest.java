/*
 * Feeds scripts to ParserTokenManager and writes each token as its kind number and image, reading
 * until kind 0 and then once more. The first test fixes the number for each kind: identifiers of
 * letters, CJK, $ and _ are 34; numbers 39; true and false 40; quoted text 9 with its quotes
 * removed and escapes applied; "else if" and "elseif" both 29. Comments of both styles produce no
 * tokens. The other test expects an exception on bad input, whose message gives the line and
 * column or the missing piece.
 */
package net.gartania.engine.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The lexer of the column-script language: the token kinds ListFieldParser reads by number. */
class ParserTokenManagerTest
{
    @Test
    void tokenKindsAndImages() throws Exception
    {
        String script="if(value(单价) >= 1.5 && !$count_2){print(\"a\\\"b\" + t1_col)} // 注释\n"
                +"else if (y != 2 || z <= 3) {L_a = a % 2 * 3 / 4 - 1} /* 块 */ elseif(q<0||q>9==false){} "
                +"else {n.value(true, 'x')} [ ]";
        // The parenthesis right after a bare value gets 1 and 2, as [ and ] do, while other
        // parentheses get 4 and 5; the two final 0 entries show the end token repeating with an
        // empty image.
        assertEquals(List.of(
                "28 if","4 (","34 value","1 (","34 单价","2 )","23 >=","39 1.5","18 &&","26 !","34 $count_2","5 )",
                "36 {","33 print","4 (","9 a\"b","13 +","34 t1_col","5 )","37 }",
                "29 else if","4 (","34 y","25 !=","39 2","19 ||","34 z","21 <=","39 3","5 )",
                "36 {","34 L_a","27 =","34 a","17 %","39 2","15 *","39 3","16 /","39 4","14 -","39 1","37 }",
                "29 elseif","4 (","34 q","20 <","39 0","19 ||","34 q","22 >","39 9","24 ==","40 false","5 )","36 {","37 }",
                "30 else","36 {","34 n","35 .","34 value","4 (","40 true","3 ,","9 x","5 )","37 }","1 [","2 ]","0 ","0 "),
            tokens(script));
    }

    @Test
    void badCharactersAreReportedWithTheirPlace()
    {
        assertTrue(assertThrows(Exception.class,()->tokens("a & b")).getMessage().startsWith("第1行第3列"));
        assertTrue(assertThrows(Exception.class,()->tokens("a |b")).getMessage().contains("||"));
        assertTrue(assertThrows(Exception.class,()->tokens("x\n #")).getMessage().startsWith("第2行第2列"));
        // Text opened by a quote and never closed fails with the missing-quote message.
        assertTrue(assertThrows(Exception.class,()->tokens("print(\"abc)")).getMessage().contains("缺少结束引号"));
    }

    /** All tokens up to the end, and one more read after it (the end repeats). */
    private static List<String> tokens(String script) throws Exception
    {
        ParserTokenManager ptm=new ParserTokenManager(script);
        List<String> out=new ArrayList<>();
        Token t;
        do{
            t=ptm.getNextToken();
            out.add(t.kind+" "+t.image);
        }while(t.kind!=0);
        t=ptm.getNextToken();
        out.add(t.kind+" "+t.image);
        return out;
    }
}
