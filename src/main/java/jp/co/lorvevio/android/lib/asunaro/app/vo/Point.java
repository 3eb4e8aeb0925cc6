/*
 * Holds a point amount with an optional campaign id and message id, and can be made only through
 * its static factories because the constructor is private. Any field a factory does not set keeps
 * its Java default: a null campaign id and a message id of 0.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

public class Point {
    
    private long   mPoint;
    private String mCampaignId;
    private int    mMessageId;
    
    /**
     * Gives 0 points, a null campaign id and a message id of 0, the same result as valueOf(0).
     */
    public static Point blankPoint() {
        
        final Point point = new Point();
        point.mPoint = 0;
        return point;
    }
    
    public static Point valueOf(final long point) {
        
        final Point vo = new Point();
        vo.mPoint = point;
        return vo;
    }
    
    public static Point valueOf(final String campaignId, final long point) {
        
        final Point vo = new Point();
        vo.mPoint = point;
        vo.mCampaignId = campaignId;
        return vo;
    }
    
    public static Point valueOf(final String campaignId, final long point, final int messsageId) {
        
        final Point vo = new Point();
        vo.mPoint = point;
        vo.mCampaignId = campaignId;
        vo.mMessageId = messsageId;
        return vo;
    }
    
    private Point() {
        super();
    }
    
    public long getPoint() {
        return mPoint;
    }
    
    public String getCampaignId() {
        return mCampaignId;
    }
    
    public int getMessageId() {
        return mMessageId;
    }
}
