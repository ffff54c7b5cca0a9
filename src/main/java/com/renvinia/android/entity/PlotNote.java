/*
 * Maps plot notes to the plotnote table and offers a checked cast from PlotNoteBase that throws an
 * Error, also for null, when the object is not a PlotNote.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "plotnote")
public class PlotNote extends PlotNoteBase
{
    private final static String LOG = PlotNote.class.getName();

    public static PlotNote downCast(PlotNoteBase pnb)
    {
        if (!(pnb instanceof PlotNote)) {
            throw new Error("downcast failed");
        }

        return (PlotNote)pnb;
    }
}
