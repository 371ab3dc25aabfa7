package classfile;

// Opens the browser's selection: directories and ".." are listed, anything else is opened as a file.
public final class DirectoryOpenTask implements Runnable
{
    private final FileBrowser browser;
    
    DirectoryOpenTask(final FileBrowser browser) {
        this.browser = browser;
    }
    
    @Override
    public final void run() {
        // Only a trailing slash marks a directory, so a directory name without one is opened as a
        // file.
        if (!FileBrowser.getSelection(this.browser).endsWith("/") && !FileBrowser.getSelection(this.browser).equals("..")) {
            FileBrowser.openSelectedFile(this.browser);
        }
        else {
            FileBrowser.openDirectory(this.browser, FileBrowser.getSelection(this.browser));
        }
    }
}
