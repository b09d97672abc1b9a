/*
 * Sorts cloud datacenters by provider first and, within the same provider, by region name, each in
 * its natural order.
 */
package com.webperfcenter.trainer.controller.engines;

import java.util.Comparator;

/**
 * Orders datacenters by provider, then region.
 */
public class DatacenterComparator implements Comparator<CloudDatacenter>
{
    public int compare(CloudDatacenter a, CloudDatacenter b)
    {
        int result = a.getProvider().compareTo(b.getProvider());
        return result != 0 ? result : a.getRegionName().compareTo(b.getRegionName());
    }
}
