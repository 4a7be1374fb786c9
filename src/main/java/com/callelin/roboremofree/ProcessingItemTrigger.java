package com.callelin.roboremofree;

// used with ProcessableUiItem intercepting functionality
// for one item to pass values to a UiProcessingItem (the owner)

public class ProcessingItemTrigger {

    // which item owns this ProcessingItemTrigger
    private UiProcessingItem owner;


    // at which String index in the owner's data the value is stored
    private int idIndexesInOwner[];


    // whether setting the value at this position makes the owner send its result
    private boolean usedForTrigger[];


    // at which position in the source item's values the value of this hook is taken from
    private int idIndexesInItem[];






    /**
     * Single-entry form: this builds parallel arrays of length 1.
     */
    public ProcessingItemTrigger(UiProcessingItem owner, int idIndexInOwner, int idIndexInItem, boolean changeTrigger)
    {
        this.owner = owner;

        this.idIndexesInOwner = new int[1];
        this.idIndexesInOwner[0] = idIndexInOwner;

        this.usedForTrigger = new boolean[1];
        this.usedForTrigger[0] = changeTrigger;

        this.idIndexesInItem = new int[1];
        this.idIndexesInItem[0] = idIndexInItem;
    }
    /**
     * The three arrays are parallel and must have equal length: entry i maps item position
     * idIndexesInItem[i] to owner slot idIndexesInOwner[i].
     */
    public ProcessingItemTrigger(UiProcessingItem owner, int idIndexesInOwner[], int idIndexesInItem[], boolean usedForTrigger[])
    {
        this.owner = owner;
        this.idIndexesInOwner = idIndexesInOwner;
        this.usedForTrigger = usedForTrigger;
        this.idIndexesInItem = idIndexesInItem;
    }

    public UiProcessingItem getOwner()
    {
        return this.owner;
    }


    // stores the value in the owner and sends the owner's result if any position is used for triggering
    public void trigger(String v)
    {
        boolean changed = false;
        for(int i=0; i<idIndexesInOwner.length; i++)
        {
            // Every mapped owner slot gets the same single value. The result is sent once after
            // the loop, not once per slot.
            owner.stringData[idIndexesInOwner[i]] = v;

            if(usedForTrigger[i])  changed = true;
        }
        if(changed) owner.sendWithoutCmdEnding(owner.getResult());

    }

    public void trigger(String v[], boolean sent[])
    {
        boolean changed = false;
        for(int i=0; i<idIndexesInOwner.length; i++)
        {
            // Both index arrays must be in range of v and owner.stringData; this method does not
            // check them.
            owner.stringData[idIndexesInOwner[i]] = v[idIndexesInItem[i]];
            // Marking the position tells ProcessableUiItem.send not to send that value as a normal
            // command.
            sent[idIndexesInItem[i]] = true;

            if(usedForTrigger[i])  changed = true;
        }

        // The owner sends at most once per call, even when several triggering slots changed.
        if(changed) owner.sendWithoutCmdEnding(owner.getResult());
    }




    // combines two triggers of the same owner into one (entries of pTrg1 first, then pTrg2)

    public static ProcessingItemTrigger combine(ProcessingItemTrigger pTrg1, ProcessingItemTrigger pTrg2)
    {
        // The result length is the sum of both lengths: 2 entries plus 1 entry gives 3, with
        // pTrg2's entries at offsets 2 onward.
        int comb1Ids[] = new int[pTrg1.idIndexesInOwner.length + pTrg2.idIndexesInOwner.length];
        boolean comb1Trigs[] = new boolean[pTrg1.usedForTrigger.length + pTrg2.usedForTrigger.length];
        int comb1MapToItemIds[] = new int[comb1Ids.length];

        for(int i=0; i<pTrg1.idIndexesInOwner.length; i++)
        {
            comb1Ids[i] = pTrg1.idIndexesInOwner[i];
            comb1Trigs[i] = pTrg1.usedForTrigger[i];
            comb1MapToItemIds[i] = pTrg1.idIndexesInItem[i];
        }

        for(int i=0; i<pTrg2.idIndexesInOwner.length; i++)
        {
            comb1Ids[pTrg1.idIndexesInOwner.length + i] = pTrg2.idIndexesInOwner[i];
            comb1Trigs[pTrg1.idIndexesInOwner.length + i] = pTrg2.usedForTrigger[i];
            comb1MapToItemIds[pTrg1.idIndexesInOwner.length + i] = pTrg2.idIndexesInItem[i];
        }

        // The owner comes from pTrg1 only; callers combine only triggers whose owners are
        // identical.
        return new ProcessingItemTrigger(pTrg1.getOwner(), comb1Ids, comb1MapToItemIds, comb1Trigs);
    }

}
