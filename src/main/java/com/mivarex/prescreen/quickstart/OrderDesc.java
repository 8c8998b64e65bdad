/*
 * Orders quick-start items by their order field from smallest to largest, for example 1 before 3.
 */
package com.mivarex.prescreen.quickstart;

import com.mivarex.prescreen.database.quickstart.QuickStart;

import java.util.Comparator;

public class OrderDesc implements Comparator<QuickStart> {
    @Override
    public int compare(QuickStart o1, QuickStart o2) {
        return Integer.compare(o1.order, o2.order);
    }
}
