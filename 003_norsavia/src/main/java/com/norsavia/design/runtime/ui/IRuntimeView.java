package com.norsavia.design.runtime.ui;

import com.norsavia.design.runtime.data.IAppRuntimeData;

/**
 * A component that gives the runtime viewer a panel showing the running app's live data.
 */
public interface IRuntimeView {
	/** @return true when the component is set up to be shown in the viewer */
	boolean isRuntimeViewEnabled();

	/**
	 * @param data the running app's live data; the panel listens to its "RealtimeData" changes
	 * @param linkListener told of a link clicked in the panel; may be null
	 */
	RuntimeViewPanel getRuntimeViewPanel(IAppRuntimeData data, ILinkListener linkListener);
}
