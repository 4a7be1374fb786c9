package com.callelin.roboremofree;

import java.util.Vector;

// class extends UiItem class
// adds functionality for intercepting outgoing commands and passing them to processing items (triggers)
// before they are sent on

public abstract class ProcessableUiItem extends UiItem{

    // interceptor type Items (triggers)
    // the same owner may appear in more than one trigger, so triggers of the same owner are combined into one ProcessingItemTrigger
    private Vector<ProcessingItemTrigger> triggers = new Vector<>();
    // match the String IDs of the item with ProcessingItemTrigger in triggers
    private Vector<String> triggerIds = new Vector<>();




    // add a new trigger to the Item
    public void addTrigger(ProcessingItemTrigger trigger, String id)
    {
        // triggers and triggerIds are parallel lists: index i of one belongs to index i of the
        // other. Both change under the lock on triggers.
        synchronized(triggers)
        {
            final int s = triggers.size();
            for(int i=0; i<s; i++)
            {
                // if trigger for that owner already exists, combine with old one
                if(triggers.elementAt(i).getOwner() == trigger.getOwner())
                {
                    // Replacing in place keeps both lists the same size. The combined entry keeps
                    // the id first stored for this owner.
                    triggers.setElementAt(ProcessingItemTrigger.combine(triggers.elementAt(i), trigger), i);
                    return;
                }
            }

            // Both lists grow together so their indexes stay aligned.
            triggers.add(trigger); triggerIds.add(id);
        }
    }

    public void removeAllTriggers()
    {
        synchronized(triggers)
        {
            // Both lists are truncated together so they stay parallel.
            triggers.setSize(0); triggerIds.setSize(0);
        }
    }

    // Remove all triggers that belong to some specific "ProcessingItem" owner
    public void removeAllTriggers(UiProcessingItem owner)
    {

        synchronized(triggers)
        {
            int s = triggers.size();
            for(int i=0; i<s; i++)
            {
                if(triggers.elementAt(i).getOwner()==owner)
                {
                    // Removing from both lists at the same index keeps them aligned.
                    triggers.remove(i);
                    triggerIds.remove(i);
                    s = triggers.size();
                    // The next element has shifted into index i, so i is stepped back to check it
                    // too.
                    i--;
                }
            }
        }

    }



    // passes the values to all triggers first
    // withSpace = true if id and value are separated by a space
    protected void send(String ids[], String values[], boolean withSpace)
    {
        // ids consumed by a trigger are marked true, so they won't be sent again below

        boolean sent[] = new boolean[ids.length];
        // Each trigger sets sent[k] for every value position it consumed.
        for(int i = 0; i < sent.length; i++) sent[i] = false;

        synchronized(triggers)
        {
            final int s = triggers.size();

            for(int i=0; i<s; i++)
            {
                // Every trigger gets the full values array; a trigger may consume several positions.
                triggers.elementAt(i).trigger(values, sent);
            }
        }

        // ids that were processed are not sent
        for(int i=0; i<sent.length; i++)
        {
            // A null id means no direct send for that position, whether or not a trigger consumed
            // it.
            if(ids[i]==null) continue;
            if(!sent[i])
            {
                if(withSpace) super.send(ids[i] + " " + values[i]);
                else super.send(ids[i] + values[i]);
            }
        }

    }


    // run through all triggers
    // trigger each one whose id matches, otherwise send normally

    @Override
    protected void send(String id)
    {
        boolean triggered = false;

        synchronized(triggers)
        {
            int s = triggers.size();
            for(int i=0; i<s; i++)
            {
                // A parameterless send passes "0" as the value. Every trigger with a matching id
                // fires, not just the first.
                if(triggerIds.elementAt(i).equals(id)) {triggers.elementAt(i).trigger("0"); triggered = true; }
            }
        }

        // The plain send is skipped as soon as any trigger matched the id.
        if(!triggered) super.send(id);
    }




    protected void send(String id, String value)
    {
        int s;
        boolean triggered = false;

        synchronized(triggers)
        {
            s = triggers.size();
            for(int i=0; i<s; i++) {
                if(triggerIds.elementAt(i).equals(id)) {triggers.elementAt(i).trigger(value); triggered = true; }
            }
        }

        // This overload always puts a space between id and value.
        if(!triggered) super.send(id + " " + value);
    }
    protected void send(String id, String value, boolean withSpace)
    {
        int s;
        boolean triggered = false;

        synchronized(triggers)
        {
            s = triggers.size();
            for(int i=0; i<s; i++) {
                if(triggerIds.elementAt(i).equals(id)) {triggers.elementAt(i).trigger(value); triggered = true; }
            }
        }
        if(!triggered)
        {
            if(withSpace) super.send(id + " " + value);
            else super.send(id + value);
        }
    }













    protected void sendNoProcess(String s)
    {
        // Sends directly and bypasses all triggers.
        super.send(s);
    }





    public abstract String getValueForPrintf(String valueName);


    public abstract int hasThisId(String id);

    // notify all processing items in the ui so they update their actions,
    // because any of them may have triggers with this changed ID
    protected void onIdChanged()
    {
        // With no ui there are no processing items to notify.
        if(ui==null) return;
        int ic = ui.getItemCount();
        UiItem item;
        for(int i=0; i<ic; i++)
        {
            item = ui.getItem(i);
            // Only processing items hold triggers that refer to other items' ids.
            if(!(item instanceof UiProcessingItem)) continue;
            ((UiProcessingItem)item).updateAction();
        }
    }



}
