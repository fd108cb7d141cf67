// Stand-in for the host shell's script context: where output goes and what the current
// directory is.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class ScriptRunnerContext {
    private final OutputStream out;
    private File currentDirectory = new File(System.getProperty("user.dir"));

    public ScriptRunnerContext(OutputStream out) {
        this.out = out;
    }

    public void write(String text) {
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public File getCurrentDirectory() {
        return currentDirectory;
    }

    public void setCurrentDirectory(File dir) {
        currentDirectory = dir.getAbsoluteFile();
    }

    /** A relative name gets the current directory in front; "" gives the directory and a separator. */
    public String prependCD(String name) {
        if (new File(name).isAbsolute()) {
            return name;
        }
        return currentDirectory.getPath() + File.separator + name;
    }
}
