/*
 * Pairs a queued point entry's id and creation date with a Point. newInstance builds a complete
 * entry, while valueOf wraps an existing Point and leaves the id at 0 and the date null.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

import java.util.Date;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

public class PointQueue {
    
    private long  mPointQueueId;
    private Date  mCreated;
    private Point mPoint;
    
    public static PointQueue newInstance(final long pointQueueId, final Date createdDate, final String campaignId, final long point) {
        
        final PointQueue pointQueue = new PointQueue();
        
        pointQueue.mPointQueueId = pointQueueId;
        pointQueue.mCreated = createdDate;
        pointQueue.mPoint = Point.valueOf(campaignId, point);
        
        return pointQueue;
    }
    
    public static PointQueue valueOf(final Point point) {
        
        final PointQueue pointQueue = new PointQueue();
        pointQueue.mPoint = point;
        return pointQueue;
    }

    private PointQueue() {
        super();
    }
    
    public long getPointQueueId() {
        return mPointQueueId;
    }
    
    public Date getCreated() {
        return mCreated;
    }
    
    /**
     * Returns null instead of failing when no Point is held, which happens only if valueOf was
     * given null.
     */
    public String getCampaignId() {
        return CommonUtils.isNull(mPoint) ? null : mPoint.getCampaignId();
    }
    
    /**
     * Falls back to 0 points when no Point is held.
     */
    public long getPoint() {
        return CommonUtils.isNull(mPoint) ? 0 : mPoint.getPoint();
    }
    
}
