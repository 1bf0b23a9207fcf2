/*
 * Plain data holder for one order: a getter and a setter per field and no logic. The fields keep
 * snake_case names, so a mapper that binds by field name can fill them from keys of the same name.
 */
package com.cynorix.msdk.bridge;

/**
 * One order of the recent-order list, as IapQueryHelper reads it from the payment service.
 */
public class PurchaseOrder {

    private String flow_id;
    private String order_id;
    /**
     * Numeric status codes whose meanings the class does not define; an unset field reads 0.
     */
    private int deliver_status;
    private int refund_status;
    /**
     * create_time holds the time as a number and create_time_str as text; nothing here keeps the
     * two consistent.
     */
    private long create_time;
    private String create_time_str;

    public String getFlow_id() {
        return flow_id;
    }

    public void setFlow_id(String flow_id) {
        this.flow_id = flow_id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public int getDeliver_status() {
        return deliver_status;
    }

    public void setDeliver_status(int deliver_status) {
        this.deliver_status = deliver_status;
    }

    public int getRefund_status() {
        return refund_status;
    }

    public void setRefund_status(int refund_status) {
        this.refund_status = refund_status;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public String getCreate_time_str() {
        return create_time_str;
    }

    public void setCreate_time_str(String create_time_str) {
        this.create_time_str = create_time_str;
    }
}
