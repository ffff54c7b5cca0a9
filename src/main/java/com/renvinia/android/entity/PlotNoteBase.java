package com.renvinia.android.entity;

import com.j256.ormlite.field.DatabaseField;

/**
 * Plot and personal notes of a collectible, in their own row so the collectible row stays small.
 * The table is named by the subclass.
 */
public class PlotNoteBase
{
    @DatabaseField(generatedId = true)
    protected int id;

    @DatabaseField
    protected String plot;

    @DatabaseField
    protected String note;

    public String getPlot() {
        return plot;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
