/*
 * Fills four caller-supplied lists with main menu data on a background thread through DataModel's
 * non-notifying load. Exactly four lists are expected, in that method's parameter order.
 */
package com.obtatec.launcher.async;

import android.os.AsyncTask;

import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;

public class MainMenuAsyncLoader extends AsyncTask<ArrayList<?>, Void, Void>{

	@Override
	protected Void doInBackground(ArrayList<?>... outLists) {
		Debug.asserts(outLists.length == 4);
		DataModel.getInstance().loadMainMenuWithoutNotify(outLists[0], outLists[1], outLists[2], outLists[3]);
		return null;
	}
}
