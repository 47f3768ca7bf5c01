/*
 * Callback interface with a single no-argument, no-result method.
 */
package th.or.pribenex.TCDC.res;

public interface OnTriggerMethod {
	
	public void onTrigger();

}
