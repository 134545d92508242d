package co.jalmevio.utils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils
{
    /**
     * Copies fileSrc into fileDst, taking the destination first. Returns false after any
     * IOException, and the destination may then hold only part of the data.
     */
    public static final boolean copyFiles (File fileDst, File fileSrc)
    {
        boolean success = false;

        FileInputStream input = null;
        BufferedOutputStream output = null;

        try
        {
            input = new FileInputStream(fileSrc);
            output = new BufferedOutputStream(new FileOutputStream(fileDst));

            byte[] buffer = new byte[1024]; //Choose your own buffer size, bigger = faster but more memory

            int bytesRead;
            while (true)
            {
                // read returns -1 at end of file. Only the first bytesRead bytes of buffer are
                // valid, so only that many are written.
                if (!((bytesRead = input.read(buffer)) >= 0))
                {
                    break;
                }
                output.write(buffer, 0, bytesRead);
            }

            success = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closed in finally so both files are released on success and on failure. Closing the
            // buffered output also flushes it.
            closeStream(input);
            success &= closeStream(output);
        }

        return success;
    }

    /**
     * Given any Closeable object, it quietly calls close and catches the possible exception.
     *
     * @param closeable Stream to be closed
     *
     * @return  Whether it was successfully closed
     */
    public static boolean closeStream (Closeable closeable)
    {
        boolean result = false;

        if (closeable != null)
        {
            try
            {
                closeable.close();
                result = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }
}
