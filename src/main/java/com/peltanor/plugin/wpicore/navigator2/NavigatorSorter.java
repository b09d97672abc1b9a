/*
 * Orders navigator tree items for a JFace viewer. category ranks the folder types 1 to 9 in a
 * fixed order and gives every other item 0, and compare sorts by that rank first. Within one rank,
 * items without timestamps come before timestamped ones. Untimestamped items compare by name,
 * timestamped items by ascending creation time, and items that are not navigator resources fall
 * back to ViewerSorter.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.util.StringUtils;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

class NavigatorSorter
    extends ViewerSorter
{
    public int category(Object element)
    {
        // Any type not listed below, and any object that is not a NavigatorResource, gets 0 and so
        // sorts before every folder.
        if (element instanceof NavigatorResource)
        {
            switch (((NavigatorResource)element).getType())
            {
                case BROWSER_TESTCASES:
                    return 1;

                case TESTCASES:
                    return 2;

                case DATASETS:
                    return 3;

                case LOAD_CONFIGURATIONS:
                    return 4;

                case REPORTS:
                    return 5;

                case TESTCASE_REPORTS:
                    return 6;

                case BASELINE_REPORTS:
                    return 7;

                case LOAD_TEST_REPORTS:
                    return 8;

                case TRASH:
                    return 9;
            }
        }

        return 0;
    }


    public int compare(Viewer viewer, Object e1, Object e2)
    {
        // For example, TESTCASES (2) against DATASETS (3) gives a negative result, so HTTP
        // testcase folders sort above dataset folders.
        int
            category_order = (Integer.valueOf(category(e1)).compareTo(Integer.valueOf(category(e2))));

        if (category_order != 0)
        {
            return category_order;
        }

        if (e1 instanceof NavigatorResource &&
            e2 instanceof NavigatorResource)
        {
            NavigatorResource
                nr1 = (NavigatorResource)e1,
                nr2 = (NavigatorResource)e2;

            if (nr1.getSortOrder() == NavigatorResource.SortOrder.WITHOUT_TIMESTAMP &&
                nr2.getSortOrder() == NavigatorResource.SortOrder.WITHOUT_TIMESTAMP)
            {
                // Both lack timestamps, so their names decide the order through
                // StringUtils.naturalCompare.
                return StringUtils.naturalCompare(nr1.getName(), nr2.getName());
            }
            else if (nr1.getSortOrder() == NavigatorResource.SortOrder.WITHOUT_TIMESTAMP)
            {
                return -1;
            }
            else if (nr2.getSortOrder() == NavigatorResource.SortOrder.WITHOUT_TIMESTAMP)
            {
                return 1;
            }
            else
            {
                // Oldest first: a creation timestamp of 1000 sorts before one of 2000.
                return Long.valueOf(nr1.getMetadata().getCreationTimestamp()).
                    compareTo(Long.valueOf(nr2.getMetadata().getCreationTimestamp()));
            }
        }
        else
        {
            // Reached when either element is not a NavigatorResource; ViewerSorter then compares
            // the viewer's label text.
            return super.compare(viewer, e1, e2);
        }
    }
}
