/*
 * Reads multipart request bodies byte by byte over a buffered stream. readLine returns
 * CRLF-terminated lines, readByDelimiter2 collects a part body up to the next boundary, and
 * discardToDelimiter skips past a marker. All three share the one stream, so each call resumes
 * exactly where the previous one stopped, an order SingleFileUpload relies on. A small growable
 * Buffer collects bytes for matching.
 */
package net.sylaria.common.upload;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 上载内容（multipart/form-data）的字节读取辅助类：按行读取、跳过到分隔符、读取到分隔符为止的内容。
 */
public class BaseIOInput
{
    private static final byte[] CRLF = { 13, 10 };
    private InputStream input = null;

    public BaseIOInput(InputStream input)
    {
        // Buffering is required by eof, which uses mark and reset; a raw stream need not support
        // them.
        this.input = new BufferedInputStream(input, 8192);
    }

    /**
     * @param startCursor 开始读取前先跳过的字节数
     */
    public BaseIOInput(InputStream input, int startCursor) throws IOException
    {
        this(input);
        long remain = startCursor;
        // skip may return 0 before the end, so one byte is read to make progress. For example,
        // startCursor 100 with a skip of 60 leaves 40 to go, and reaching the end stops the loop
        // early.
        while (remain > 0)
        {
            long skipped = this.input.skip(remain);
            if (skipped <= 0)
            {
                if (this.input.read() == -1) break;
                skipped = 1;
            }
            remain -= skipped;
        }
    }

    /**
     * 读取一行（不含回车换行），已到结尾时返回null
     */
    public byte[] readLine() throws IOException
    {
        Buffer buf = new Buffer();
        int b;
        boolean read = false;
        while ((b = input.read()) != -1)
        {
            read = true;
            // Only LF ends a line. A CR inside a line stays, and a stream ending without LF
            // returns what was read.
            if (b == 10)
            {
                break;
            }
            buf.append((byte) b);
        }
        // A blank line returns an empty array while end of stream returns null, which lets callers
        // tell the end of part headers from the end of input.
        if (!read)
        {
            return null;
        }
        // 去掉行尾的回车
        if (buf.length > 0 && buf.data[buf.length - 1] == 13)
        {
            buf.length--;
        }
        return buf.toArray();
    }

    /**
     * 是否已经读到结尾
     */
    public boolean eof() throws IOException
    {
        // Peeks one byte and pushes it back, so eof consumes nothing when more input remains.
        input.mark(1);
        int b = input.read();
        if (b == -1)
        {
            return true;
        }
        input.reset();
        return false;
    }

    /**
     * 丢弃内容，直到读过指定的分隔符（或到结尾）
     */
    public void discardToDelimiter(byte[] delimiter) throws IOException
    {
        Buffer buf = new Buffer();
        int b;
        while ((b = input.read()) != -1)
        {
            buf.append((byte) b);
            if (buf.endsWith(delimiter))
            {
                return;
            }
            // 只需保留与分隔符等长的尾部
            if (buf.length > 4096)
            {
                // Shrinking to the last delimiter.length bytes keeps memory bounded while still
                // holding every byte a match can need, since the tail is tested after each append.
                buf.keepTail(delimiter.length);
            }
        }
    }

    /**
     * 读取内容直到"回车换行+分隔符"，返回分隔符之前的字节，分隔符本身被读掉，其后的"--"或回车换行留给后续处理
     */
    public byte[] readByDelimiter2(byte[] boundary) throws IOException
    {
        // The delimiter is CRLF plus the boundary line, because the CRLF before a boundary is not
        // part of the body; e.g. boundary "--xyz" gives "\r\n--xyz".
        byte[] delimiter = new byte[boundary.length + CRLF.length];
        System.arraycopy(CRLF, 0, delimiter, 0, CRLF.length);
        System.arraycopy(boundary, 0, delimiter, CRLF.length, boundary.length);

        Buffer buf = new Buffer();
        int b;
        while ((b = input.read()) != -1)
        {
            buf.append((byte) b);
            if (buf.endsWith(delimiter))
            {
                // Drops the matched delimiter so the returned bytes are exactly the part body;
                // without a match the whole remainder is returned.
                buf.length -= delimiter.length;
                return buf.toArray();
            }
        }
        return buf.toArray();
    }

    /**
     * 可增长的字节缓冲
     */
    private static class Buffer
    {
        byte[] data = new byte[256];
        int length = 0;

        void append(byte b)
        {
            // Capacity doubles from 256, so appends stay amortised constant time.
            if (length == data.length)
            {
                byte[] temp = new byte[data.length * 2];
                System.arraycopy(data, 0, temp, 0, length);
                data = temp;
            }
            data[length++] = b;
        }

        boolean endsWith(byte[] d)
        {
            // Checks the last byte first as a cheap reject before comparing the whole tail.
            if (length < d.length || data[length - 1] != d[d.length - 1])
            {
                return false;
            }
            int start = length - d.length;
            for (int i = 0; i < d.length; i++)
            {
                if (data[start + i] != d[i])
                {
                    return false;
                }
            }
            return true;
        }

        void keepTail(int n)
        {
            // The caller must keep n at most length; the tail is moved to the front in place.
            System.arraycopy(data, length - n, data, 0, n);
            length = n;
        }

        byte[] toArray()
        {
            byte[] result = new byte[length];
            System.arraycopy(data, 0, result, 0, length);
            return result;
        }
    }
}
