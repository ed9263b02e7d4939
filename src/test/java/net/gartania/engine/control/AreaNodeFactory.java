package net.gartania.engine.control;

import java.sql.Connection;

import net.gartania.engine.common.I_ItemNodeFactory;
import net.gartania.engine.common.ItemNode;
import net.sylaria.common.I_ValuesObject;

/** Column tree for multi-area data lists: node "1" 甲 and node "2" 乙 under the top node. */
public class AreaNodeFactory implements I_ItemNodeFactory
{
    public void setConnection(Connection conn) {}

    public ItemNode getTopNode(String id, I_ValuesObject request, int method, int level)
    {
        ItemNode top = new ItemNode();
        top.setId(Integer.parseInt(id));
        String[] names = {"甲", "乙"};
        for (int i = 0; i < names.length; i++) {
            ItemNode node = new ItemNode();
            node.setId(i + 1);
            node.setName(names[i]);
            top.add(node);
        }
        return top;
    }

    public ItemNode getNodeById(String id) { return null; }

    public ItemNode getNodeByTag(String tag) { return null; }
}
