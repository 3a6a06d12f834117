/*
 * Mirrors the .cfm files of one remote folder into the Packages folder of the same name. run reads
 * the folder's index page into a growing buffer, takes the link targets from the lines between the
 * pre markers and keeps the names ending in .cfm. It then deletes local .cfm files no longer
 * listed and downloads only listed files not yet present. Each failure sets the error icon,
 * re-enables the download action, marks the package status INVALID and returns without counting
 * down the shared download latch. The task can also act as a thread's uncaught exception handler,
 * reporting the failure in the main display and in a dialog.
 */
package cfm;

import cfm.viewer.MultiViewer;
import cfm.viewer.TextViewer;
import cfm.viewer.TextViewerLabel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

    /* Downloads the .cfm package files listed in a remote directory index
     * into the local Packages directory, deleting local files no longer listed.
     */
    class DownloadTask implements Runnable, Thread.UncaughtExceptionHandler{
        /**
         * Read when the task is constructed, so MasterTask and its basic view must already exist
         * by then.
         */
        private final MasterTask mt = MasterTask.getInstance();
        private final ResourceBundle basicViewBundle =  MasterTask.getBasicViewBundle();
        private final MultiViewer display = mt.getDisplay();

        private final String directory;
        private final String sourceRoot;

        public DownloadTask(String directory, String sourceRoot){
            this.directory = directory;
            this.sourceRoot = sourceRoot;
        }

        public void run(){
            // Names are appended directly, so directory must end in a slash: with directory fw/
            // the index is read from sourceRoot plus fw/, and a.cfm is saved as Packages/fw/a.cfm.
            String sourceDirectory = sourceRoot+directory;
            String destinationDirectory = "Packages/"+directory;
            // Starts at 4 MiB (4194304 bytes); roomFor doubles the buffer whenever it fills, and
            // the same buffer is reused for every file.
            byte[] data = new byte[4 * 1024 * 1024];
            ByteBuffer buffer = ByteBuffer.wrap(data);
            ReadableByteChannel rbc = null;
            int totalCount = 0;
            int count = 0;
            // Messages go to the main display and, while this viewer is attached, to the basic
            // view's internet label; the viewer is detached only on success.
            MultiViewer fileDisplay = new MultiViewer(mt.getDisplay());
            TextViewer internetViewer = new TextViewerLabel(MasterTask.getBasicView().internetTextLabel);
            fileDisplay.addDisplay(internetViewer);
            fileDisplay.println(basicViewBundle.getString("SEEK_INTERNET")+ " : "+ sourceDirectory);
            try{
                URL sourceUrl = new URL(sourceDirectory);
                rbc = Channels.newChannel(sourceUrl.openStream());
            } catch(Exception ex){//UnknownHostException or ConnectException
                fileDisplay.println(basicViewBundle.getString("CAN_NOT_FIND_DOWNLOAD_SERVER") + sourceDirectory);
                ex.printStackTrace();
                try {
                    Thread.sleep(150);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so an interrupt during the pause is not lost.
                    Thread.currentThread().interrupt();
                }
                MasterTask.getBasicView().internetIconLabel.setIcon(MasterTask.resourceMap.getIcon("errorIcon.icon"));
                MasterTask.getBasicView().enableDownloadPackageAction(true);
                mt.setPackageStatus(MasterTask.PackageStatus.INVALID);
                return;
            }
            // Reads until the channel returns -1; calling roomFor before each read keeps the
            // buffer from being full, because a read into a full buffer returns 0 and the loop
            // would never see the end.
            do {//loop until counts returns end of list.
                try {
                    buffer = roomFor(buffer);
                    // roomFor may return a new buffer, so data has to follow its array; the index
                    // text below is built from data.
                    data = buffer.array();
                    count = rbc.read(buffer);
                }catch(Exception ex){
                    fileDisplay.println(basicViewBundle.getString("UNABLE_TO_DOWNLOAD_FILE:")+sourceDirectory);
                    ex.printStackTrace();
                    MasterTask.getBasicView().internetIconLabel.setIcon(MasterTask.resourceMap.getIcon("errorIcon.icon"));
                    MasterTask.getBasicView().enableDownloadPackageAction(true);
                    mt.setPackageStatus(MasterTask.PackageStatus.INVALID);
                    return;
                }
                // With reads of 1000 and 500 bytes followed by -1, totalCount is 1499 after the
                // loop and becomes 1500.
                totalCount += count;
            } while(count != -1);
            totalCount++; //undo the -1 added by the final read
            MasterTask.getBasicView().internetIconLabel.setIcon(
                        MasterTask.resourceMap.getIcon("internetIconLabel_success.icon"));
            //now need to parse the index of the directory
            fileDisplay.println(basicViewBundle.getString("CHECKING_FOR_FILES...")+sourceDirectory);
            // Decoded with the platform default charset.
            String s = new String(data, 0, totalCount);  //creates a copy.
            // The split is on the literal text pre>, so sections[1] is everything from the opening
            // pre tag up to the closing one; an index without that text throws
            // ArrayIndexOutOfBoundsException.
            String[] sections = s.split("\\Qpre>\\E");
            String[] lines = sections[1].split("\n");
            //skip the first and the last line of the listing
            String[] fileNames = new String[lines.length-2];
            for(int i=1; i<lines.length-1;i++){
                String line = lines[i];
                String[] bits = line.split("\\Qhref=\"\\E");
                // The name is the text between href=" and the next ">, used as it stands without
                // decoding.
                String[] smallBits = bits[1].split("\\Q\">\\E");
                fileNames[i-1] = smallBits[0];
                fileDisplay.println(fileNames[i-1]);
            }
            //now select those that end in cfm and create a set of
            //file names that we want to download.
            Set<String> downloadFileSet = new LinkedHashSet<String>();
            // A LinkedHashSet keeps index order and drops repeated names.
            for(String file : fileNames){
                if (file.endsWith(".cfm")){
                    downloadFileSet.add(file);
                }
            }
            //now stat files already downloaded so we can compute the remaining files to 
            //download
            File destination = new File(destinationDirectory);
            // mkdirs returns false when the folder already exists, so success is judged by exists
            // afterwards; the IllegalStateException leaves run without counting down the latch.
            destination.mkdirs();//no-op if exists
            if(!destination.exists()){//still not exist
                throw new IllegalStateException("Unable to create target directory.  :  "+destination);
            }
            File[] localFiles = destination.listFiles(MasterTask.cfmFileFilter);
            // A local file counts as present by name alone, with no size or content check; local
            // .cfm files missing from the index are deleted.
            for(File file : localFiles){
                String localName = file.getName();
                if(downloadFileSet.contains(localName)){
                    downloadFileSet.remove(localName);
                } else {
                    file.delete();
                }
            }
            //now download the remaining files
            for(String fileName : downloadFileSet){
                 // Names that resolve outside the destination folder, such as ../x.cfm, are
                 // skipped rather than written.
                 if(!isWithin(destination, destinationDirectory+fileName)){
                     fileDisplay.println("Skipping file: "+fileName);
                     continue;
                 }
                 try {
                     URL fileURL = new URL(sourceDirectory+fileName);
                     rbc = Channels.newChannel(fileURL.openStream());
                 } catch (IOException ex) {// a MalformedURLException too
                     Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
                     fileDisplay.println(basicViewBundle.getString("UNABLE_TO_DOWNLOAD_FILE:")+sourceDirectory+fileName);
                     MasterTask.getBasicView().internetIconLabel.setIcon(MasterTask.resourceMap.getIcon("errorIcon.icon"));
                     mt.setPackageStatus(MasterTask.PackageStatus.INVALID);
                     MasterTask.getBasicView().enableDownloadPackageAction(true);
                     MasterTask.getBasicView().enableUpdateAction(false);
                     return;
                 }
                 fileDisplay.println(basicViewBundle.getString("DOWNLOADING_FILE") +fileName);
                 // rewind sets the position back to 0, so each file overwrites the previous file's
                 // bytes from the start and totalCount counts only this file.
                 buffer.rewind();
                 totalCount = 0;
                 do {
                    try{
                        buffer = roomFor(buffer);
                        data = buffer.array();
                        count = rbc.read(buffer);
                    } catch(IOException ex){
                        fileDisplay.println(basicViewBundle.getString("PROBLEM_READING_INTERNET_FILE"));
                        ex.printStackTrace();
                        MasterTask.getBasicView().internetIconLabel.setIcon(MasterTask.resourceMap.getIcon("errorIcon.icon"));
                        mt.setPackageStatus(MasterTask.PackageStatus.INVALID);
                        MasterTask.getBasicView().enableDownloadPackageAction(true);
                        MasterTask.getBasicView().enableUpdateAction(false);
                        return;
                    }
                    totalCount+=count;
                 }while(count!= -1);
                totalCount++; //undo the -1 added by the final read
                fileDisplay.println("Saving file: "+fileName+"  Size: "+totalCount);
                // Only the first totalCount bytes are written; try-with-resources closes the
                // stream on failure too.
                try(FileOutputStream fos = new FileOutputStream(destinationDirectory+fileName)){
                    fos.write(data, 0, totalCount);
                } catch(FileNotFoundException ex){
                    fileDisplay.println("file not found: "+destinationDirectory+fileName);
                    ex.printStackTrace();
                    MasterTask.getBasicView().internetIconLabel.setIcon(MasterTask.resourceMap.getIcon("errorIcon.icon"));
                    mt.setPackageStatus(MasterTask.PackageStatus.INVALID);
                    MasterTask.getBasicView().enableDownloadPackageAction(true);
                    MasterTask.getBasicView().enableUpdateAction(false);
                    return;
                } catch(IOException ex){
                    fileDisplay.println("error saving file: "+destinationDirectory+fileName);
                    ex.printStackTrace();
                    MasterTask.getBasicView().internetIconLabel.setIcon(MasterTask.resourceMap.getIcon("errorIcon.icon"));
                    MasterTask.getBasicView().enableDownloadPackageAction(true);
                    mt.setPackageStatus(MasterTask.PackageStatus.INVALID);
                    MasterTask.getBasicView().enableUpdateAction(false);
                    return;
                }
            }
            // the main window says so once every folder is done (setPackageStatus); a folder that
            // failed keeps it from saying so
            fileDisplay.removeDisplay(internetViewer);
            // downloadLatch is shared by the download tasks through MasterTask; only the task
            // whose countDown brings it to zero sets the status to VALID.
            fileDisplay.println(basicViewBundle.getString("ALL_PACKAGES_SUCCESSFULLY_DOWNLOADED"));
            mt.downloadLatch.countDown();
            if(mt.downloadLatch.getCount() == 0){//is Done
                mt.setPackageStatus(MasterTask.PackageStatus.VALID);
            }
        }

        /** The buffer, or a copy twice its size when it is full: a read into a full buffer returns 0 */
        private static ByteBuffer roomFor(ByteBuffer buffer){
            // For example, a 4194304-byte buffer filled to position 4194304 becomes an
            // 8388608-byte copy at position 4194304, so the next read appends after the kept
            // bytes.
            if(buffer.hasRemaining()){
                return buffer;
            }
            ByteBuffer larger = ByteBuffer.wrap(Arrays.copyOf(buffer.array(), 2 * buffer.capacity()));
            larger.position(buffer.position());
            return larger;
        }

        /** Tells whether the given path lies inside the base directory */
        private static boolean isWithin(File base, String path){
            try {
                // The trailing separator stops a sibling such as Packages/fw2 from matching the
                // base Packages/fw. Canonical paths resolve .. before the comparison, and any
                // IOException counts as outside.
                String basePath = base.getCanonicalPath() + File.separator;
                return new File(path).getCanonicalPath().startsWith(basePath);
            } catch(IOException ex){
                return false;
            }
        }

        /** Reports an exception that terminated the download to the user */
        public void uncaughtException(Thread thread, Throwable ex) {
            // Writes to the main display captured at construction, not to the per-run viewer, and
            // to standard output together with the full stack trace.
            display.println("DownloadTask: "+directory+": Terminated by Exception: "+ex);
            System.out.println("DownloadTask: "+directory+":  Terminated by Exception: "+ex);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            pw.close();
            String s = sw.toString();
            System.out.println("DownloadTask terminates by uncaught exception"+MasterTask.newLine +s);
            display.println(s);
            // The dialog shows the same advice whatever the exception was.
            s = "Orbitline Updater is unable to save firmware package files."
                + "  Try moving the CFM directory to your desktop and running the program again."
                + "  If you continue to see this error, then use the  'save debug info' menu item"
                + " and send the debug file to Orbitline technical support.";
            JOptionPane.showMessageDialog(MasterTask.getBasicView(), s, "Unable to download files", JOptionPane.ERROR_MESSAGE);
        }
    }
