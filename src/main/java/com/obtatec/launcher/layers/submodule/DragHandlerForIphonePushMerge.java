/*
 * Drives iPhone-style drag rearrangement of a paged grid of SViews, where each seat is numbered
 * page*cols*rows + row*cols + col. While an item hovers, the seat under the pointer is tracked,
 * and after a 500 ms pause PushMergeRunnable decides whether to push neighbours aside through
 * IphoneFakePushAlgo or to merge into the view underneath. Seat changes reported by the algorithm
 * come back through SeatChangeAWare into doChangeSeat, which asks the Callback to move each
 * player and animates only moves on the visible page. The host calls initPlayground, then
 * onDragStart or onDragIn, then onDrag repeatedly, and ends with onDragDrop, restore, deletePlayer
 * or cancel. The shared drag state is the player list, the start and request seats and the merge
 * pair, and resetDragState clears it once per drag.
 */
package com.obtatec.launcher.layers.submodule;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.algo.IphoneFakePushAlgo;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.animation.MergeAnimator;
import com.obtatec.launcher.cache.Folder;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.structs.SuperFolder;
import com.obtatec.launcher.sview.FolderIconSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 模仿iphone拖拽系统的push和merge效果的拖拽处理子模块
 */
public class DragHandlerForIphonePushMerge {
	/**
	 * Attached to the draggee by onDragOut; onDragIn compares it with equals and ignores a draggee
	 * carrying it.
	 */
	static final public Integer TAG_DRAGGED_OUT = 1;
	public static final String LOG_TAG = "DragHandlerForIphonePushMerge";
	private static void d(String msg) {
	}
	
	/**
	 * Chosen through setMode and read by PushMergeRunnable.getViewAction to pick the rule that
	 * maps a hover to an ACTION_ value.
	 */
	static public final int MODE_BOTH = 0;
	static public final int MODE_PUSH_ONLY = 1;
	static public final int MODE_MERGE_ONLY = 2;
	
	/**
	 * The host supplies coordinates, view lookup by page and cell, folder creation, seat moves and
	 * persistence; the drag methods dereference it without null checks.
	 */
	public interface Callback {
		int getHostX();
		int getHostY();
		/**
		 * 由于Queue是直接放在UFO里面，而UFO却是HostView的孩子，所以要求Queue的坐标系符合UFO。
		 * 但是Queue实际上的坐标系却是HostView的坐标系。这就导致Queue的坐标系很矛盾。
		 * 所以加了该方法。
		 * @param rect
		 */
		void mapRectF(RectF rect);
		boolean addInFolder(SView merger, SView mergee);
		void dropDownDraggeeAnim(SView draggee, Cell cell);
		int getCurPageIndex();
		void doSqueeze();
		SView getSView(int screen, int cellX, int cellY);
		/**
		 * The returned view replaces the merger in mPlayers at the same index, so seat numbering
		 * stays unchanged after a merge.
		 */
		FolderIconSView createFolder(SView mergee, SView merger, int seqMerger);
		void onReturnUFO(SView draggee);
		void changeSeat(SView sView,int fromScreenId,Cell toPos);
		void initPushAlgo();
		int getPageCount();
		/**
		 * Receives a starting seat and the views that now occupy the seats after it;
		 * persistChanges and deletePlayer both call it this way.
		 */
		void writeSequenceChanges(int stDestSeq,SView[] changedSViews);
	}
	
	/**
	 * Posted with PUSH_MERGE_DELAY by onDrag and removed whenever the pointer enters a new seat,
	 * on drop, drag out, reset or cancel, so it runs only after the pointer rests on one seat. Its
	 * fields are set just before posting.
	 */
	final class PushMergeRunnable implements Runnable {
		private SView mDraggee;
		private SView mStub;
		private int mX;
		private int mY;
		@Override
		public void run() {
			int choice = getViewAction(mDraggee, mStub);
			d("choice="+choice);
			// mergeIn records the pair only while no mergee is held, so repeated hovers over one
			// target start a single merge animation.
			if (choice == ACTION_MERGE_IN) {
				d("choice==ACTION_MERGE_IN|mergeIn");
				mergeIn(mDraggee, mStub);
			} else if (choice == ACTION_PUSH_AGAINST){
				// The seat is recomputed from the stored pointer position and kept in mLastReqSeq,
				// which later makes getUserAction report a push at drop.
				int reqSeq = getReqSeatByPos(mX, mY);
				mLastReqSeq  = reqSeq;
				mIphonePushAlgo.pushAgainst(reqSeq);
			}
		}
		private int getViewAction(SView draggee, SView stub) {
			int globalAction ;
			switch (mMode) {
			case MODE_BOTH:
				globalAction = getActionInPushMergeMode(draggee,stub);
				break;
			case MODE_PUSH_ONLY:
				globalAction = getActionInPushMode(draggee, stub);
				break;
			case MODE_MERGE_ONLY:
				globalAction = getActionInMergeMode(draggee,stub);
				break;
			default:
				globalAction = ACTION_NONE;
				break;
			}
			return globalAction;
		}
		private int getActionInPushMergeMode(SView draggee,SView stub) {
			int action = -1;
			if (stub == null) {
				action = ACTION_NONE;
			} else {
				Object infoDraggee = draggee.getInfo();
				// A dragged Folder always pushes and never merges.
				if (infoDraggee instanceof Folder) {
					action = ACTION_PUSH_AGAINST;
				} else {
					// The shadow rect is mapped into host coordinates so it can be compared with
					// the stub's centre.
					Rect area = getMappedShadowArea(draggee);//这个坐标实际上是相对于HostView的，只不过
					//父容器是UFO。
					int centerX = area.centerX();
					int centerY = area.centerY();
					
					int cStubX = stub.getCenterX();
					int cStubY = stub.getCenterY();
					int iStubW = stub.getW();
					int iStubH = stub.getH();
					
					// Merging is blocked only when the stub holds a SuperFolder whose
					// mIsAllowedDragInandOut is false.
					boolean ifStubFolder = true;
					if(stub.getInfo() instanceof SuperFolder){
						  SuperFolder sFolder = (SuperFolder)stub.getInfo();
						  Log.d("sf", "mainmenu superFolder info = " + sFolder);
						  if(sFolder.mIsAllowedDragInandOut == false) {
							  ifStubFolder = false;
						  }
					}
					
					// The shadow centre must lie within a quarter of the stub's size of its
					// centre. For an 80x80 stub centred at (120,200), merge needs centerX in
					// 100..140 and centerY in 180..220; anything outside that pushes.
					if (Math.abs(centerX-cStubX)<=iStubW/4 && Math.abs(centerY-cStubY)<=iStubH/4&&ifStubFolder) {
						action = ACTION_MERGE_IN;
					} else {
						action = ACTION_PUSH_AGAINST;
					}
				} 
			}
			return action;
		}
		/**
		 * Merge-only mode never pushes: folders and empty seats give ACTION_NONE.
		 */
		private int getActionInMergeMode(SView draggee, SView stub) {
			int action = ACTION_NONE;
			Object infoDraggee = draggee.getInfo();
			if (infoDraggee instanceof Folder) {
				action = ACTION_NONE;
			} else {
				if (stub == null) {
					action = ACTION_NONE;
				} else {
					action = ACTION_MERGE_IN;
				}
			}
			return action;
		}
		private int getActionInPushMode(SView draggee, SView stub) {
			int action = ACTION_NONE;
			if (stub != null) {
				action = ACTION_PUSH_AGAINST;
			} 
			return action;
		}
		
		public void setCandidates(SView draggee, SView sView) {mDraggee = draggee;mStub = sView;}
		public void setCandidatePushPos(int x,int y) {mX = x;mY = y;}
	}
	/**
	 * Returned by the runnable and getUserAction, and stored in mLastOp for getLastOp.
	 */
	static public final int ACTION_NONE = 0;
	static public final int ACTION_PUSH_AGAINST = 1;
	static public final int ACTION_MERGE_IN = 2;
	
	private SeatChangeAWare mSeatchangeAware;
	//成员
	private SView mMergee;//实际是被拖拽的View，吸着merger
	private SView mMerger;
	
	/**
	 * Set in initPlayground. getReqSeatByPos and getSViewByPos divide by the cell sizes, so these
	 * must be non-zero before any drag event.
	 */
	private int mCellW;
	private int mCellH;
	private int mCols;
	private int mRows;
	/**
	 * 算法辅助类，帮助我们finish掉一些算法相关的细节
	 */
	private IphoneFakePushAlgo mIphonePushAlgo = new IphoneFakePushAlgo();
	private PushMergeRunnable mPushMergeRunnable = new PushMergeRunnable();
	private MergeAnimator mMergeAnimator = new MergeAnimator();
	
	//这个成员在拖拽过程中不能清除。这样才能正确处理seat变换，还有&&相关操作
	//用来记录开始拖拽的seat
	private int mDragStartSeq = -1;
	//restore和delete时会使用到
	private int mLastReqSeq = -1;
	//记录每次拖拽时的pos在的id
	private int mLastDraggedOverSeq = -1;
	//仅仅用来记录标志，代表的意见见ACTION_XX
	private int mLastOp ;
	/**
	 * Index equals seat number. This is the list passed to initPlayground itself, so
	 * resetDragState clearing it also empties the caller's list.
	 */
	private ArrayList<SView> mPlayers = new ArrayList<SView>();
	private int mMode = MODE_BOTH;
	private Callback mCallback;
	/**
	 * Makes resetDragState run once. initPlayground and onDragIn set it back to false to re-arm
	 * the reset.
	 */
	private boolean mbAlreadyReset;
	/**
	 * Leaves the callback null, so setCallback must be called before any drag method.
	 */
	public DragHandlerForIphonePushMerge (){this(null);}
	public DragHandlerForIphonePushMerge(Callback callback) {
		mCallback = callback;
		mSeatchangeAware = new SeatChangeAWare();
		mIphonePushAlgo.setSeatChangeListener(mSeatchangeAware);
	}
	/**
	 * Forwards the algorithm's seat list to doChangeSeat, so pushes computed by IphoneFakePushAlgo
	 * are applied and animated here.
	 */
	class SeatChangeAWare implements IphoneFakePushAlgo.SeatChangeListener {
		@Override
		public void onSeatChanged(int[] result) {
			doChangeSeat(result);
		}
	}
	public void setCallback(Callback callback)  {this.mCallback = callback;}
	public void setMode(int mode) {mMode = mode;}
	/**
	 * Cancels a pending hover decision and plays the merge-out animation. The tag makes a later
	 * onDragIn ignore this draggee.
	 */
	public boolean onDragOut(SView draggee, int x, int y) {
		G.mEventHandler.removeCallbacks(mPushMergeRunnable);
		draggee.attachInfo(TAG_DRAGGED_OUT.intValue());
		if (mMerger != null) {
			mMergeAnimator.mergeOut(false);
		}
		return false;
	}
	public boolean onDragDrop(SView draggee, int x, int y) {
		d("onDragDrop|centerx="+x+";centerY="+y);
		return doDragDragDrop(draggee, x, y);
	}
	/**
	 * Applies the given seat list first, then lets the host do its own further squeezing.
	 */
	private void doSqueeze(int[] changedSeqs) {
		//第一次队形变换
		doChangeSeat(changedSeqs);
		//后续队形变换
		mCallback.doSqueeze();
	}
	private void doChangeSeat(int[] seqs) {
		// Uses the stored grid metrics and the page now shown, so only moves on that page are
		// animated.
		int cp = mCallback.getCurPageIndex();
		doChangeSeat(seqs, mCols, mRows, mCellW, mCellH, cp, mCallback);
	}
	static public int[] generateSequenceChanges(int start,int end) {
		return Utilities.generateSequenceChanges(start, end);
	}
	private boolean doDragDragDrop(SView draggee, int x, int y) {
		// Removed first so a pending runnable cannot change the merge or push state after the
		// action is chosen.
		G.mEventHandler.removeCallbacks(mPushMergeRunnable);
		int action = getUserAction();
		
		if (action == ACTION_MERGE_IN) {
			dropWithActionMerge(draggee, x, y);
		} else if (action == ACTION_PUSH_AGAINST){
			dropWithActionPushAgainst(draggee, x, y);
		} else {
			dropWithActionNone(draggee, x, y);
		}
		// Reset empties and nulls mPlayers, which the following assert checks.
		resetDragState();
		
		Debug.asserts(mPlayers == null || mPlayers.isEmpty());
		return false;
	}
	/**
	 * With a null ufo, closes the gap a push opened by squeezing from mLastReqSeq to the end.
	 * Otherwise re-pushes at seq and drops the ufo into that cell.
	 */
	public void restore(SView ufo, int seq) {
		Debug.asserts(!mbAlreadyReset && mPlayers != null, "mbAlreadyReset="+mbAlreadyReset+";mPlayers="+mPlayers);
		
		mLastOp = ACTION_NONE;
		if (ufo == null) {
			if (mLastReqSeq != -1) {
				int endSeq = mPlayers.size();//可能是mPlayers.size()-1
				int[] seqs = generateSequenceChanges(mLastReqSeq, endSeq);
				doSqueeze(seqs);
			}
			//清除状态
			resetDragState();
		} else {
			//如果seq==-1,证明当时没有推动
			SView sView = getSViewBySeq(seq, mCols, mRows, mCallback);//有可能sView拖到屏幕顶部之外或底部之外，这时候seq是正确的，但是返回的sview==null。因为此时
			//sView并没有依附在某个cell上
			if (sView != null) {
				mIphonePushAlgo.pushAgainst(seq);
			}
			// The cell comes from seq even when no view sits there, so the ufo still lands at the
			// requested seat.
			Cell toPos = getCell(seq);
			mCallback.dropDownDraggeeAnim(ufo, toPos);
			//清除状态
			resetDragState();
		}
	}

	/**
	 * 回调那里已经对AppsViewInfo也进行了写入。
	 * @param ufo
	 * @param seq
	 */
	public void deletePlayer(SView ufo,int seq) {
		Debug.asserts(mPlayers != null);
		
		// Squeezes from the request seat if a push happened, otherwise from the drag start, up to
		// the last index. It then persists the views after seq: with size 6 and seq 2 these are
		// indices 3, 4 and 5.
		int size = mPlayers.size();
		int startSeq = mDragStartSeq;
		if (mLastReqSeq != -1) {//考虑到卸载之前有可能已经推动，比5个还要多1个。就是6个-》5个，这时候必须要求seq到mPlayers.size()-1
			startSeq = mLastReqSeq;
		}
		int[] seqs = generateSequenceChanges(startSeq, size-1);
		doSqueeze(seqs);
		SView[] changedSViews = new SView[size-seq-1];
		for (int i = seq+1,j=0;i<size;i++) {
			changedSViews[j++] = mPlayers.get(i);
		}
		// When seq is the last index the array is empty and nothing is written.
		if (changedSViews.length > 0) mCallback.writeSequenceChanges(seq, changedSViews);
		//清除状态
		resetDragState();
	}
	
	private void dropWithActionNone(SView draggee, int x, int y) {
		Debug.asserts(mLastReqSeq == -1 && mMerger == null);
		Cell toPos;
		//回到最初拖拽时所在的位置
		mLastOp = ACTION_NONE;
		// A drag from outside has no start seat, so the draggee goes to the first seat after the
		// last player, mPlayers.size().
		if (mDragStartSeq == -1) {
			toPos = getCell(mPlayers.size());
			mCallback.dropDownDraggeeAnim(draggee, toPos);
		} else {
			toPos = getCell(mDragStartSeq);
			mCallback.dropDownDraggeeAnim(draggee, toPos);
		}
	}

	/**
	 * The draggee lands on mLastReqSeq, and the seats from its origin (or the append seat for an
	 * outside drag) to there are persisted.
	 */
	private void dropWithActionPushAgainst(SView draggee, int x, int y) {
		Debug.asserts(mLastReqSeq != -1);
		mLastOp = ACTION_PUSH_AGAINST;
		int[] changedSeqs;
		Cell toPos;
		int stSeq;
		int endSeq = mLastReqSeq;
		if (mDragStartSeq == -1) {
			stSeq = mPlayers.size();
		} else {
			stSeq = mDragStartSeq;
		}
		toPos = getCell(mLastReqSeq);
		mCallback.dropDownDraggeeAnim(draggee, toPos);
		changedSeqs = generateSequenceChanges(stSeq, endSeq);
		persistChanges(changedSeqs);
	}
	
	public boolean hasAlreadyReset() {return mbAlreadyReset;}
	/**
	 * Element 0 is the starting seat handed to the callback; each later element indexes mPlayers
	 * to pick the view written for the following seat. Null means nothing to write.
	 */
	private void persistChanges(int[] changedSeqs) {
		if (changedSeqs != null) {
			debugChanges(changedSeqs);
			Debug.asserts(changedSeqs.length >= 2);
			SView[] changedSViews = new SView[changedSeqs.length - 1];
			for (int i = 1,j=0; i<changedSeqs.length;i++) {
				changedSViews[j++] = mPlayers.get(changedSeqs[i]);
			}
			mCallback.writeSequenceChanges(changedSeqs[0], changedSViews);
		}
	}
	/**
	 * Runs only in debug builds. It asserts that every listed seat holds a player and reads its
	 * title, so the info must be a GnBasicInfo.
	 */
	private void debugChanges(int[] changedSeqs) {
		if (LauncherSettings.isDebugVersion) {
			String[] appsName = new String[changedSeqs.length - 1];
			for (int i = 1,j=0; i<changedSeqs.length;i++) {
				SView sv = mPlayers.get(changedSeqs[i]);
				Debug.asserts(sv != null, "sv==null, pCS[i]="+changedSeqs[i]);
				GnBasicInfo info = (GnBasicInfo)sv.getInfo();
				appsName[j++] = info.getTitle().toString();
			}
		}
	}
	private void dropWithActionMerge(SView draggee, int x, int y) {
		//先进行merge
		boolean ifMergeOK = mergeSView(draggee, mMerger);
		int[] changedSeqs ;
		if (ifMergeOK) {
			mLastOp = ACTION_MERGE_IN;
			// From inside this grid, the vacated origin seat is closed up to the last index. From
			// outside after a push, the extra opened seat makes the end mPlayers.size(). From
			// outside with no push, there is nothing to close.
			int endSeq = mPlayers.size()-1;
			if (mDragStartSeq == -1) {
				if (mLastReqSeq == -1) {
					return;
				} else {
					//直接挤占坑位就行
					endSeq = mPlayers.size();
				}
			}
			int stSeq = mDragStartSeq;//因为可能发生push和dragin，所以这里mDragStartSeq不是-1。
			if (mLastReqSeq != -1) {
				stSeq = mLastReqSeq;
			}
			changedSeqs = generateSequenceChanges(stSeq, endSeq);
			doSqueeze(changedSeqs);
			// After squeezing, the range from the origin to the last index is persisted.
			if (mDragStartSeq != -1) {
				//队形复原
				int _stSeq = mDragStartSeq;
				int _endSeq = mPlayers.size()-1;
				int[] _changedSeqs = generateSequenceChanges(_stSeq, _endSeq);
				persistChanges(_changedSeqs);
			}
		} else {
			mLastOp = ACTION_NONE;
			// On a failed merge, an outside drag that pushed goes back to the ufo and its gap is
			// closed. Otherwise the draggee is pushed back into its start seat and dropped there.
			if (mDragStartSeq == -1 && mLastReqSeq != -1) {
				mCallback.onReturnUFO(draggee);
				
				int endSeq = mPlayers.size();
				changedSeqs = generateSequenceChanges(mLastReqSeq, endSeq);
				doSqueeze(changedSeqs);
			} else {
				mIphonePushAlgo.pushAgainst(mDragStartSeq);
				Cell toPos = getCell(mDragStartSeq);
				mCallback.dropDownDraggeeAnim(draggee, toPos);
			}
		}
	}
	public IphoneFakePushAlgo getPushAlgo() {
		return mIphonePushAlgo;
	}
	private int getUserAction() {
		// A recorded merger wins over a push; a push needs a request seat; otherwise nothing
		// happened.
		return mMerger != null ? ACTION_MERGE_IN : (mLastReqSeq != -1?ACTION_PUSH_AGAINST:ACTION_NONE);
	}
	public int getLastOp() {
		return mLastOp;
	}
	private boolean mergeSView(SView mergee, SView merger) {
		boolean isMergeOK = false;
		GnBasicInfo infoMerger = (GnBasicInfo)merger.getInfo();
		// A Folder merger takes the mergee through the callback and reports its result. Otherwise
		// a new folder is built at the merger's seat, found from its centre, and it replaces the
		// merger in the list.
		if (infoMerger instanceof Folder) {
			isMergeOK = mCallback.addInFolder(merger, mergee);
		} else {
			int centerXMerger = merger.getCenterX();
			int centerYMerger = merger.getCenterY();
			int seqMerger = getReqSeatByPos(centerXMerger, centerYMerger);
			
			SView sViewNew = mCallback.createFolder(mergee, merger, seqMerger);
			
			int index = mPlayers.indexOf(merger);
			mPlayers.set(index, sViewNew);
			isMergeOK = true;
		}
		return isMergeOK;
	}
	public boolean onDragIn(SView draggee, int x, int y) {
		Object attachInfo = draggee.mAttachInfo;
		boolean bDraggedOut = TAG_DRAGGED_OUT.equals(attachInfo);
		// Ignored when this drag started here or the draggee was tagged as dragged out.
		final boolean bDrop = mDragStartSeq != -1 || bDraggedOut ;
		if (bDrop) return false;
		
		// Clearing the flag forces the following reset to actually run.
		mbAlreadyReset = false;
		resetDragState();
		
		Debug.asserts(mPlayers == null);
		
		mCallback.initPushAlgo();
		
		mLastDraggedOverSeq = getReqSeatByPos(x, y);
		d("onDragIn|mLastDraggedOverSeq="+mLastDraggedOverSeq);
		SView sView = getSViewByPos(x, y);
		// Over another occupied seat, the push starts at once and mLastReqSeq is recorded, so the
		// drop is handled as a push.
		if (draggee != sView && sView != null) {
			int reqSeat = getReqSeatByPos(x, y);
			mLastReqSeq  = reqSeat;
			mIphonePushAlgo.pushAgainst(reqSeat);
		}
		return false;
	}
	
	//手指移动过程中，shadow实际是支点点到的位置。
	//此时area是相对于UFO的坐标系，实际上要拖动的是HostView，
	//所以要减掉UFO的位置
	private Rect getMappedShadowArea(SView ufo) {
		// getArea's rect is offset in place, mapped as floats by the callback, then rounded back
		// into the same Rect.
		Rect ufoArea = ufo.getArea();
		d("ufoArea="+ufoArea);
		
		ufoArea.offset(-mCallback.getHostX(), -mCallback.getHostY());
		RectF rf = new RectF(ufoArea);
		mCallback.mapRectF(rf);
		d("rf="+rf+";ufoArea="+ufoArea);
		rf.round(ufoArea);
		return ufoArea;
	}
	/*
	 * 在考虑主屏与于待机界面队列变换的时候，
	 * 考虑主屏于待机界面队形一致的情况，例如同时为4X4，或同时为4X5，
	 * 不一致的情况——例如：4X4，与4X5，由于涉及到中间分隔符删除与增加，
	 * 逻辑需要稍微变动
	 * */
	
	static public void doChangeSeat(int[] seqs,
			int cols, int rows,int cellW,int cellH, 
			int curPageIndex,
			Callback cb) {
		// Pairs are read left to right: the player at seqs[i+1] moves into seat seqs[i]. For
		// {2,3,4}, the player at 3 goes to 2 and the player at 4 goes to 3. Missing players end
		// the loop early.
		if (seqs == null || seqs.length == 0) return;
		Debug.asserts(seqs.length>=2);
		final int pageV = cols * rows;//每页的可见格子数目
		// Seats visible on the current page: with 4x4 cells and page 1 these are 16..31.
		int lastVisibleSViewSeq = (curPageIndex+1)*pageV-1;
		int firstVisibleSViewSeq = curPageIndex*pageV;
		//目标屏位置和cell位置
		int fromScreenId = -1;
		Cell toPos = null;
		for (int i = 0,end = seqs.length-1;i<end;i++) {// end = seqs.length-1,最后一个是目标坑id
			 toPos = getCell(seqs[i],cols,rows);
			 SView player = getSViewBySeq(seqs[i+1], cols, rows, cb);
			 Debug.asserts(player != null,"seq[i+1]="+seqs[i+1]+";i="+i+";seqs="+Arrays.toString(seqs));
			 if (player == null) {
				 return;
			 }
			 // The pixel position of the source seat, used as the start of the slide animation.
			 int[] pixelXY = getSeatPixelXY(seqs[i+1], cols, rows, cellW, cellH);
			 int x = pixelXY[0];
			 int y = pixelXY[1];
			 fromScreenId = seqs[i+1]/pageV;
			 cb.changeSeat(player, fromScreenId, toPos);
			 // Only moves whose destination is on the shown page are animated.
			 if (seqs[i] >= firstVisibleSViewSeq && seqs[i] <= lastVisibleSViewSeq) {// 仅仅动画当前可见屏的移动效果。
				 //来源屏位置
				 animChangeSeat(player, seqs[i], x, y, cols, rows, cellW, cellH);
			 }
		}
	}
	public static SView getSViewBySeq(int seq,int cols,int rows, Callback cb) {
		Cell cell = getCell(seq, cols, rows);
		SView sView = cb.getSView(cell.mScreenId, cell.mX, cell.mY);
		return sView;
	}
	/**
	 * Pages are laid side by side horizontally. With 4 cols, 4 rows, cellW 100, cellH 120 and seat
	 * 21: page 1, in-page seat 5, col 1, row 1, giving x=100+400=500 and y=120.
	 */
	static public int[] getSeatPixelXY(int seat, int cols, int rows, int cellW, int cellH) {
		d("getSeatPixelXY|seat="+seat);
		
		final int pageV = cols * rows;
		
		final int iTmpPageIndex = seat / pageV;
		int seatInCurPage = seat % pageV;
		int col = seatInCurPage % cols;
		int row = seatInCurPage / cols;
		int[] pixelXY = new int[]{col*cellW+cols*cellW*iTmpPageIndex,row*cellH};
		return pixelXY;
	}
	/**
	 * After changeSeat, the player's translation is set to the source-minus-target offset so it
	 * still appears at its old seat, then animated back to 0.
	 */
	private static void animChangeSeat(final SView player,final int targetSeat,
			int x,int y ,int cols,int rows,int cellW,int cellH) {
		d("targetSeat="+targetSeat+"player.info="+player.getInfo());
		int[] targetXY = getSeatPixelXY(targetSeat, cols, rows, cellW, cellH);
		float transX = targetXY[0] - x;
		float transY = targetXY[1] - y;
		
		d("doAnim4ChangeSeat2|transX="+transX+";transY="+transY);
		player.setTranslationX(-transX);
		player.setTranslationY(-transY);
		GnAnimator anim = player.getAnimator();
		anim.x(-transX, 0, new GnAnimator.AnimatorListenerAdapter(){
			@Override
			public boolean onEnd(GnAnimator animation, float doAnimStartValue) {
				player.setTranslationX(0);
				player.setTranslationY(0);
				return true;
			}
		})
		.y(-transY, 0)
		.start();
		
	}
	/**
	 * The pixel position is clamped into the grid and mapped onto the current page. With 4x4 cells
	 * of 100x120, x=450 gives col 4, clamped to 3; y=130 gives row 1; on page 2 the seat is
	 * 32+4+3=39.
	 */
	private int getReqSeatByPos(int x, int y) {
		int col = x / mCellW;
		int row = y / mCellH;
		if (col > mCols-1) {
			col = mCols-1;
		}
		if (row > mRows-1) {
			row = mRows-1;
		}
		if (row <0) {
			row = 0;
		}
		if (col < 0) {
			col = 0;
		}
		Debug.asserts(col >= 0 && col < mCols && row >= 0 && row < mRows);
		int curPage = mCallback.getCurPageIndex();
		int pageV = mCols*mRows;
		d("getReqSeatByPos|x="+x+";y="+y+";row="+row+";col="+col+";curPage="+
				curPage+";mCols="+mCols+";mRows="+mRows);
		return curPage*pageV+mCols*row+col;
	}
	private Cell getCell(int seq) {
		return getCell(seq, mCols, mRows);
	}
	/**
	 * With 4 cols and 4 rows, seq 21 gives screen 1, row 1, col 1 as a 1x1 cell.
	 */
	public static Cell getCell(int seq,int cols,int rows) {
		final int pageV = cols * rows;
		int screenId = seq / pageV;
		int tmp = seq % pageV;
		int row = tmp / cols;
		int col = tmp % cols;
		return new Cell(screenId,col,row,1,1);
	}
	public boolean onDrag(SView draggee, int x, int y) {
		int lastDraggedOverSeq = mLastDraggedOverSeq;
		d("onDrag|lastDraggedOverSeq="+lastDraggedOverSeq);
		
		int seq = getReqSeatByPos(x, y);
		d("******onDrag|seq="+seq);//坐标系为Handler的本地像素坐标系。
		// Only a change of seat does work, so small moves inside one cell keep the pending timer
		// running.
		if (seq == lastDraggedOverSeq) {
			d("lastDraggedOverSeq==curDraggedOverSeq");
		} else {
			mLastDraggedOverSeq  = seq;
			
			if (mMerger != null) {
				mergeOut(draggee, mMerger);
			}
		
			//队列变幻,拖拽坑位跟随手指动
			SView sView = getSViewByPos(x, y);
			Handler gHandler = G.mEventHandler;
			gHandler.removeCallbacks(mPushMergeRunnable);
			mPushMergeRunnable.setCandidates(draggee, sView);
			mPushMergeRunnable.setCandidatePushPos(x,y);
			// Past the last player on the last page, the push happens at once instead of waiting
			// for the delay.
			if (pushedLastSeq(x,y)) {
				//如果来自本页
				if (mDragStartSeq == -1) {
					// An outside draggee has no slot in the list, so it appends at size. An inside
					// draggee already holds one, so the end is size-1.
					mLastReqSeq = mPlayers.size();
				} else {
					mLastReqSeq = mPlayers.size()-1;
				}
				mIphonePushAlgo.pushAgainst(mLastReqSeq);
			} else {
				gHandler.postDelayed(mPushMergeRunnable, PUSH_MERGE_DELAY);
			}
		}
		return false;
	}

	/**
	 * True only on the last page when the pointer's seat is beyond the last occupied index.
	 */
	private boolean pushedLastSeq(int x, int y) {
		int curPage = mCallback.getCurPageIndex();
		int pageCount = mCallback.getPageCount();
		//判断是否最后一页
		if (curPage == pageCount - 1) {
			int reqSeq = getReqSeatByPos(x, y);
			int size = mPlayers.size();
			//如果是移动到了下一页的第1个位置
			if (reqSeq > size - 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the same clamping as getReqSeatByPos, but returns the view in that cell on the current
	 * page, or null.
	 */
	private SView getSViewByPos(int x, int y) {
		int col = x / mCellW;
		int row = y / mCellH;
		
		if (col > mCols-1) {col = mCols-1;}
		if (col < 0) {col = 0;}
		if (row > mRows-1) {row = mRows-1;}
		if (row < 0) {row = 0;}
		
		int curPage = mCallback.getCurPageIndex();
		SView sView = mCallback.getSView(curPage, col, row);
		Object info = null;
		if (sView != null) {
			info = sView.getInfo();
		}
		d("getSViewByPos|sView got="+info);
		return sView;
	}
	private void mergeOut(SView draggee,SView merger) {
		// The pair is cleared so a later mergeIn can record a new merge target.
		mMergee = null;
		mMerger = null;
		//不支持还原，直接干掉ufo也行
		mMergeAnimator.mergeOut(false);
	}
	private void mergeIn(SView mergee, SView merger) {
		if (mMergee == null) {
			this.mMergee = mergee;
			this.mMerger = merger;
			mMergeAnimator.mergeIn(merger);
		}
	}
	public static final long PUSH_MERGE_DELAY = 500L;
	public boolean onDragStart(SView draggee, int x, int y) {
		Callback callback = this.mCallback;
		resetDragState();
		callback.initPushAlgo();
		// The origin seat is recorded, and the last-hovered seat is set to it so onDrag over the
		// same seat does nothing.
		mDragStartSeq = getReqSeatByPos(x, y);
		mLastDraggedOverSeq = mDragStartSeq;
		
		SView sView = getSViewByPos(x, y);
		// If the pointer's cell holds another view, that seat is pushed at once.
		if (draggee != sView) {
			int reqSeat = getReqSeatByPos(x, y);
			mIphonePushAlgo.pushAgainst(reqSeat);
		}
		return false;
	}
	/**
	 * rows comes before cols in the parameter list. The list is kept by reference and the
	 * algorithm is initialised with it.
	 */
	public void initPlayground(final int cellW,final int cellH, 
			final int rows, final int cols,
			ArrayList<SView> players) {
		d("initPlayground|cellW="+cellW+";cellH="+cellH+";rows="+rows+";cols="+cols
				+"players.size="+players.size());
		mCellW = cellW;
		mCellH = cellH;
		mCols = cols;
		mRows = rows;
		
		mIphonePushAlgo.initPushAlgo(players);
		mPlayers = players;
		
		mbAlreadyReset = false;//现在播放场景已经初始化，下次需要进行清空
	}
	public void resetDragState() {
		if (!mbAlreadyReset) {
			// Drops any pending decision and merge animation, then clears the list and the seats,
			// leaving the handler idle until re-armed.
			G.mEventHandler.removeCallbacks(mPushMergeRunnable);
			//真拿上面执行merge了，自己的值就不再维护，自然就归0了。
	 		mMergee = null;
			if (mMerger != null) {
				mMergeAnimator.mergeOut(false);
			}
			if (mPlayers != null) mPlayers.clear();//必须保守一点，这样才能不卡boss
			mMerger = null;
			mPlayers = null;
			mLastReqSeq = -1;
			mDragStartSeq = -1;
			mLastDraggedOverSeq = -1;
			mLastOp = ACTION_NONE;
			
			mbAlreadyReset = true;
		}
	}
	/**
	 * 用在拖拽过程中，如果由于某种原因拖动难以完成时调用
	 */
	public void cancel() {
		// Clears only the merge pair and the pending runnable; the players and seats stay for a
		// later reset.
		if (!mbAlreadyReset) {
			mergeOut(mMergee, mMerger);
			G.mEventHandler.removeCallbacks(mPushMergeRunnable);
		}
	}
	
}
