/*
 * Base class for items that combine values from other UI items. trigger stores a value in its slot
 * and sends the rebuilt result. start subscribes through updateAction, and stop removes this
 * item's triggers from every processable item.
 */
package com.callelin.roboremofree;

public abstract class UiProcessingItem extends UiItem{

	protected String[] ids;
	protected String[] stringData;
	
	protected void trigger(int index, String value){
		// The argument slot is filled before the whole result is rebuilt.
		stringData[index] = value;
		
		String result = getResult();
		sendWithoutCmdEnding(result);
	}

	
	public abstract void updateAction();
	public abstract String getResult();
	

	
	@Override
	public void start(){
		updateAction();
	}
	
	
	@Override
	public void stop() {

		// unsubscribe everything
		int count = ui.getItemCount();
		for(int i=0; i<count; i++){
			UiItem item = ui.getItem(i);
			if(item instanceof ProcessableUiItem){
				ProcessableUiItem p = (ProcessableUiItem)item;
				p.removeAllTriggers(this);
			}
		}
	}
}
