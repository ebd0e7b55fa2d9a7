/*
 * Decides which entries a Swing file chooser shows: plain files only when the text after the last
 * dot of the path equals fileExt, and directories always, except those whose path ends in
 * ".fmplugin" while fileExt is something else.
 */
package com.nortetix.beanshell;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class BeanShellFilter extends FileFilter {
    private String fileExt;

    public BeanShellFilter(String fileExtention) {

        this.fileExt = fileExtention;

    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            // Directories are shown unless they are .fmplugin bundles that don't match the extension
            if(f.toString().contains(".")){
                if(f.toString().substring(f.toString().lastIndexOf(".")).equals(".fmplugin")) {
                    if (f.toString().substring(f.toString().lastIndexOf(".")).equals(fileExt)) {
                        return true;
                    } else {
                        return false;
                    }
                }
                else {
                    return true;
                }
            }
            else{
                return true;
            }
        }

        // The extension keeps its dot and is cut at the last dot of the whole path string, so
        // fileExt must include the dot; for example, "lib/tools.groovy" yields ".groovy".
        String extension = f.toString().contains(".") ? f.toString().substring(f.toString().lastIndexOf(".")) : null;

        if(extension != null){
            if(extension.equals(fileExt)){
                return true;
            }else{
                return false;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return "*" + fileExt;
    }
}
