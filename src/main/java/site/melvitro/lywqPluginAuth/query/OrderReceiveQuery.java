/*
 * Carries an incoming order notification: order number, status, type, refund status, seller ID,
 * user name and modification time.
 */
package site.melvitro.lywqPluginAuth.query;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for all fields.
 */
@Data
public class OrderReceiveQuery {
    /**
     * 修改时间
     */
    private long modifyTime;
    /**
     * 订单id
     */
    private String orderNo;
    /**
     * 订单状态
     */
    private long orderStatus;
    /**
     * 订单类型
     */
    private long orderType;
    /**
     * 退款状态
     */
    private long refundStatus;
    /**
     * 商户id
     */
    private long sellerId;

    /**
     * 用户名
     */
    private String userName;
}
