/*
 * Orders Section objects by ascending first page, counting a null on either side as equal.
 */
package com.velrotor.reader.view.adapters;

import com.velrotor.reader.model.content.Section;

import java.util.Comparator;

public class SectionsByFirstPageComparator implements Comparator {
    
    public int compareFirstPages(Section section1, Section section2) {
        if (section1 == null || section2 == null)
            return 0;
        
        return section1.getFirstPage() - section2.getFirstPage();
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Any non-Section argument fails with a ClassCastException.
        return compareFirstPages((Section) o1, (Section) o2);
    }
    
}
