package com.velrotor.reader.view.adapters;

import com.velrotor.reader.model.content.Section;

import java.util.Comparator;

public class SectionsByFirstPageComparator implements Comparator {
    
    public int compareFirstPages(Section g1, Section g2) {
        // A null on either side compares as equal.
        if (g1 == null || g2 == null)
            return 0;
        
        // Ascending by first page: 3 against 7 gives -4, so page 3 sorts first.
        return g1.getFirstPage() - g2.getFirstPage();
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareFirstPages((Section) o1, (Section) o2);
    }
    
}
