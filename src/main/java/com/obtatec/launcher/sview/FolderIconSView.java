/*
 * Marks a cell-unit view as a folder icon without adding behaviour. The copy constructor and copy
 * keep the FolderIconSView type.
 */
package com.obtatec.launcher.sview;

public class FolderIconSView extends CellUnitSView {

    public FolderIconSView(){}
	
    public FolderIconSView(FolderIconSView folderIconSView) {
        super(folderIconSView);
    }

    @Override
    public FolderIconSView copy() {
        return new FolderIconSView(this);
    }

}
