/*
 * Contract for an indicator that starts, stops, reports activity and toggles enablement.
 */
package com.fenvimex.platform.core;

public interface IndicatorAdapter {
	public abstract void startIndicator();
	public abstract void stopIndicator();
	public abstract boolean isActive();
	public abstract void setEnable(boolean enabled);
}
