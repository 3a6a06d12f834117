/*
 * Updates a NexStar+ hand control from the package files in Packages/Plus/. program acquires the
 * device, enters boot mode and reads App Info. It then picks the mount variant and the language
 * set in one of three ways: from the config, from a dialog when the config says SHOW, or from App
 * Info and TextDB bytes when it says AUTO. getPackageFiles turns each choice into one file per
 * required package. The device is released, and the boot, app, language and non-localized files go
 * to installCollection as one CollectionTask, whose success callback marks the device
 * UPDATE_COMPLETED.
 */
package cfm.device;

import cfm.FileProperties;
import cfm.MasterTask;
import cfm.constant.PlusConstants;
import cfm.device.task.CollectionTask;
import cfm.dialog.LanguageDialog;
import cfm.dialog.VariantDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.jdesktop.application.ResourceMap;

import util.Array;
import util.ErrorCode;
import util.Unsigned;

public class NexStarPlusProgrammer extends AbstractProgrammer {

    private final MasterTask mt;
    private final ResourceMap resourceMap;
    private FileProperties config;
    private LanguageDialog ld;
    /**
     * Set by program, holding the boot files first, then the app, language and non-localized
     * files.
     */
    private File[] collection;

    /**
     * Runs super first, then requires a non-null device. It takes the MasterTask singleton and its
     * static resource map before loading the remote variables.
     */
    public NexStarPlusProgrammer(PlusDevice device) {
        super(device);

        if (device == null) {
            throw new IllegalArgumentException("Plus Programmer's device field can not be null.");
        }
        mt = MasterTask.getInstance();
        resourceMap = MasterTask.resourceMap;
        refreshRemoteVariables();
    }

    /**
     * Pulls display, config and the language dialog from MasterTask again, so program sees values
     * set after construction; program calls this before it uses display or config.
     */
    private void refreshRemoteVariables() {
        display = mt.getDisplay();
        config = MasterTask.getInstance().getConfig();
        ld = mt.getLd();
    }

    @Override
    public String getName() {
        return "NexStar+";
    }

    @Override
    public ErrorCode program() {

        File[] appFile = null;
        File[] languageFiles = null;
        File[] nonLocalizedFiles = null;
        File directory = new File("Packages/Plus/");

        refreshRemoteVariables();
        // listFiles returns null when the directory is absent, and getPackageFiles needs a
        // non-null array: an absent directory holds no packages, and getPackageFiles names the
        // first one missing.
        File[] availableFiles = directory.listFiles(MasterTask.cfmFileFilter);
        if (availableFiles == null) {
            availableFiles = new File[0];
        }

        if (device != null) {
            try {
                // acquire, startBoot and readAppInfo run in this order. Every exit from this try,
                // including dialog aborts and early returns, passes through the finally that
                // releases the device.
                device.acquire();
                display.println("reading app info");
                device.startBoot();
                byte[] appInfoData = device.readAppInfo();
                if (appInfoData == null) {
                    display.println("error reading app info.  aborting package installation");
                    return null;
                }

                // The non-localized packages do not depend on variant or language, so they are
                // resolved before either choice.
                nonLocalizedFiles = getPackageFiles(PlusConstants.PLUS_NONLOCALIZED_BUNDLE, availableFiles);

                String variant = config.getProperty("Variant");

                // The dialog is polled once a second while the device stays acquired, and only a
                // press of select continues. The result is always AAM or GEM, so the AUTO block
                // below does not apply after a dialog.
                if (variant.equals("SHOW")) {
                    mt.showVariantDialog();
                    VariantDialog vd = mt.getVd();
                    while (vd.isVisible()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            vd.setVisible(false);
                            display.println("MT was interrupted waiting for Variant Dialog");
                            basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                            return null;
                        }
                    }

                    if (!vd.selectButtonPressed) {
                        display.println("User aborted programming by closing Variant Dialog");
                        basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                        return null;
                    }
                    mt.hideVariantDialog();

                    if (vd.selectAltAzRB.isSelected()) {
                        variant = "AAM";
                    } else {
                        variant = "GEM";
                    }
                }

                // Example: byte 10 equal to 20 and byte 0 equal to 102 gives GEM, and any other
                // byte 0 gives AAM. When byte 10 is not 20, byte 13 equal to 4 gives AAM and
                // anything else gives GEM.
                if (variant.equals("AUTO")) {
                    if (Unsigned.toInt(appInfoData[10]) == 20) {
                        if (Unsigned.toInt(appInfoData[0]) == 102) {
                            variant = "GEM";
                        } else {
                            variant = "AAM";
                        }

                    } else {
                        if (Unsigned.toInt(appInfoData[13]) == 4) {
                            variant = "AAM";
                        } else {
                            variant = "GEM";
                        }
                    }
                }
                // Any variant other than AAM, including an unrecognised config value, installs the
                // GEM app packages.
                PlusConstants.PackageID[] installedVariant;
                if (variant.equals("AAM")) {
                    installedVariant = PlusConstants.PLUS_APP_AAM;
                } else {
                    installedVariant = PlusConstants.PLUS_APP_GEM;

                }

                appFile = getPackageFiles(installedVariant, availableFiles);

                String language = config.getProperty("Language");

                // The dialog's automatic choice sets AUTO, which the next block resolves, so that
                // block must stay after this one.
                if (language.equals("SHOW")) {
                    mt.showLanguageDialog();
                    ld = mt.getLd();

                    while (ld.isVisible()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ld.setVisible(false);
                            display.println("MT was interrupted waiting for Language Dialog");
                            basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                            return null;
                        }
                    }

                    if (!ld.selectButtonPressed) {
                        display.println("User aborted programming by closing Language Dialog");
                        basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                        return null;
                    }
                    mt.hideLanguageDialog();

                    if (ld.automaticRB.isSelected()) {
                        language = "AUTO";
                    } else if (ld.selectAlphabetRB.isSelected()) {
                        language = "ALPHABET";
                    } else {
                        language = "ASIAN";
                    }
                }

                if (language.equals("AUTO")) {
                    if (Unsigned.toInt(appInfoData[10]) == 20) {
                        language = "ALPHABET";
                    } else //Therefore Hardware is Revision 21+ see if TextDB needs Chinese Characters
                    {
                        display.println("reading TextDB info");
                        // Byte 3 of these 16 bytes is compared with the Japanese text DB number; a
                        // match selects the Asian bundle.
                        byte[] textInfoData = device.read(1179648, 16);
                        if (textInfoData == null) {
                            display.println("error reading TextDB info.  aborting package installation");
                            return null;
                        }
                        if (Unsigned.toInt(textInfoData[3]) == PlusConstants.PackageID.PLUS_TEXT_JA.dbNumber) {
                            language = "ASIAN";
                        } else {
                            language = "ALPHABET";
                        }
                    }
                }

                PlusConstants.PackageID[] installedLanguages;
                // Only ALPHABET selects the alphabet bundle; every other value installs the Asian
                // bundle.
                if (language.equals("ALPHABET")) {
                    installedLanguages = PlusConstants.ALPHABET_LANGUAGE_BUNDLE;
                } else {
                    installedLanguages = PlusConstants.ASIAN_LANGUAGE_BUNDLE;
                }
                languageFiles = getPackageFiles(installedLanguages, availableFiles);

            } catch (IOException ex) {
                // The same message is printed with the exception and returned as the ErrorCode;
                // the finally still releases the device.
                String s = "An execption was thrown while analyzing NexStar+ HC.";
                display.println(s + ex);
                return new ErrorCode(s);
            } finally {
                device.release();
            }
        } else {
            return null;
        }

        // The boot file is required for every update
        File[] bootFile = getPackageFiles(PlusConstants.PLUS_UPDATER, availableFiles);

        // test to see that mandatory files are available
        if ((bootFile == null) || (appFile == null) || (languageFiles == null) || (nonLocalizedFiles == null)) {
            // getPackageFiles throws for a missing file and gives null only for an empty required
            // list. A null here therefore means a PlusConstants package list is empty.
            display.println("mandatory files are missing for NexStar+ update");
            basicView.taskTextLabel.setText("Insuffient files: no update attempted");
            return null;
        }
        // The updater files come first, followed by the app, language and non-localized arrays, in
        // the order passed here.
        collection = Array.concatenateAll(bootFile, new File[][]{appFile, languageFiles, nonLocalizedFiles});

        // success is overridden to show the updated text and success icon and to set the device
        // status to UPDATE_COMPLETED.
        CollectionTask collectionTask = new CollectionTask(device, collection) {

            @Override
            protected void success() {
                basicView.taskTextLabel.setText(MasterTask.getBasicViewBundle().getString("DEVICE_UPDATED"));
                basicView.taskIconLabel.setIcon(MasterTask.resourceMap.getIcon("deviceSuccessIcon.icon"));
                device.setStatus(Device.Status.UPDATE_COMPLETED);
            }
        };

        installCollection(collectionTask);

        return null;
    }

    /**
     * This will examine the collection of available files and return the
     * subset whose names start with the DB names of the required packages.
     * If any of the required DB names are missing from the collection,
     * then this method will throw an IllegalStateException.
     */
    private File[] getPackageFiles(PlusConstants.PackageID[] requiredPackages, File[] availableFiles) {
        // One-slot array for toArray: with exactly one match it is filled in place, and with more
        // a new array is allocated.
        File[] result = {null};
        ArrayList<File> fileList = new ArrayList<File>();

        int packageIndex = 0;
        int filesLength = availableFiles.length;
        int requiredPackageCount = requiredPackages.length;

        // Each required package takes exactly one file, the last matching one in availableFiles,
        // because the scan runs from the end. Example: required [A, B] with files [A1, B1, A2]
        // yields [A2, B1]. Matching is by name prefix.
        nextPackage:
        while (packageIndex < requiredPackageCount) {
            int fileIndex = filesLength;
            while (fileIndex > 0) {
                fileIndex--;
                if (availableFiles[fileIndex].getName().startsWith(requiredPackages[packageIndex].dbName)) {
                    fileList.add(availableFiles[fileIndex]);
                    ++packageIndex;
                    continue nextPackage;
                }
            }
            // Reached only when no file matches the current package. This is not an IOException,
            // so program's catch does not turn it into an ErrorCode.
            String s = "Required package:" + requiredPackages[packageIndex].dbName
                    + " was not found in availableFiles: " + "\n" + Arrays.toString(availableFiles);
            display.println(s);
            throw new IllegalStateException(s);
        }
        // Empty only when requiredPackages is empty, since each pass either adds a file or throws.
        if (fileList.isEmpty()) {
            return null;
        }
        return fileList.toArray(result);
    }
}
