/*
 * Holds the updated like count, which reads as 0 until set.
 */
package com.lannorio.android.models.photo;

public class LikePhoto
{
    private Integer updatedCount = 0;


    public Integer getUpdatedCount()
    {
        return updatedCount;
    }
}
