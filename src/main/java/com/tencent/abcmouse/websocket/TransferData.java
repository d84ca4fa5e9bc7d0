/*
 * Stores transfer values in a Bundle under fixed string keys and reads them back through typed
 * accessors. TransferResult and TransferArgs differ only in the keys they read and write. A key
 * that was never set reads as 0, false or null, which are the Bundle defaults. Values enter
 * through the setters, through merge, or, for TransferResult, through the Bundle constructor.
 */
package com.tencent.abcmouse.websocket;

import android.os.Bundle;

public abstract class TransferData {

    /**
     * In a field initializer getClass() returns the runtime subclass, so the bundle uses that
     * subclass's class loader to unpack its values.
     */
    protected Bundle bundle = new Bundle(getClass().getClassLoader());

    public TransferData() {
    }

    public TransferData(Bundle bundle) {
        this();
        // The class loader is set on the incoming bundle itself, which changes the caller's object
        // before its entries are copied.
        bundle.setClassLoader(getClass().getClassLoader());
        merge(bundle);
    }

    public void merge(Bundle bundle) {
        // putAll overwrites any key that is already present, so a later merge wins over earlier
        // values.
        this.bundle.putAll(bundle);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "." + this.bundle.toString();
    }

    public static final class TransferResult extends TransferData {
        public TransferResult() {
        }

        public TransferResult(Bundle bundle) {
            super(bundle);
        }

        @Override
        public String toString() {
            long bufferSize;
            byte[] buffer = getBizBuffer();
            // Only whether a buffer exists and its length are printed, never its contents. For
            // example, a 12-byte buffer prints "bizBuffer=true" and "bizBufferLen=12", and no
            // buffer prints false and 0.
            if (buffer != null) {
                bufferSize = (long) buffer.length;
            } else {
                bufferSize = 0;
            }
            return "TransferResult [wnsCode=" + getWnsCode() + ", bizCode=" + getBizCode() + ", bizMsg=" + getBizMsg() + ", bizBuffer=" + (buffer != null) + ", isTlv=" + getTlv() + ", hasNext=" + getHasNext() + ", bizBufferLen=" + bufferSize + "]";
        }

        public int getWnsCode() {
            return this.bundle.getInt("wnsCode");
        }

        public void setWnsCode(int wnsCode) {
            this.bundle.putInt("wnsCode", wnsCode);
        }

        public int getBizCode() {
            return this.bundle.getInt("bizCode");
        }

        public void setBizCode(int bizCode) {
            this.bundle.putInt("bizCode", bizCode);
        }

        public String getBizMsg() {
            return this.bundle.getString("bizMsg");
        }

        public void setBizMsg(String bizMsg) {
            this.bundle.putString("bizMsg", bizMsg);
        }

        public byte[] getBizBuffer() {
            return this.bundle.getByteArray("bizBuffer");
        }

        public void setBizBuffer(byte[] bizBuffer) {
            this.bundle.putByteArray("bizBuffer", bizBuffer);
        }

        public boolean getTlv() {
            return this.bundle.getBoolean("tlv");
        }

        public void setTlv(boolean tlv) {
            this.bundle.putBoolean("tlv", tlv);
        }

        /**
         * There is no setter for hasNext, so it is true only when a merged bundle supplies it.
         */
        public boolean getHasNext() {
            return this.bundle.getBoolean("hasNext");
        }
    }

    /**
     * TransferArgs has only the implicit no-argument constructor, so apart from setCommand all of
     * its values have to arrive through merge.
     */
    public static final class TransferArgs extends TransferData {
        @Override
        public String toString() {
            boolean hasBusiData;
            StringBuilder builder = new StringBuilder().append("TransferArgs [uin=").append(getAccountUin()).append(", command=").append(getCommand()).append(", needCompress=").append(getNeedCompress()).append(", timeout=").append(getTimeout()).append(", retryFlag=").append(getRetryFlag()).append(", retryCount=").append(getRetryCount()).append(", retryPkgId=").append(getRetryPkgId()).append(", isTlv=").append(getTlvFlag()).append(",priority=").append(getPriority()).append(", bizData=");
            // Only the presence of busiData is printed, as true or false, never its bytes.
            if (getBusiData() != null) {
                hasBusiData = true;
            } else {
                hasBusiData = false;
            }
            return builder.append(hasBusiData).append("]").toString();
        }

        public long getAccountUin() {
            return this.bundle.getLong("accountUin");
        }

        public String getCommand() {
            return this.bundle.getString("command");
        }

        public void setCommand(String command) {
            this.bundle.putString("command", command);
        }

        public boolean getNeedCompress() {
            return this.bundle.getBoolean("needCompress");
        }

        public int getTimeout() {
            return this.bundle.getInt("timeout");
        }

        public int getRetryFlag() {
            return this.bundle.getInt("retryFlag");
        }

        public int getRetryCount() {
            return this.bundle.getInt("retryCount");
        }

        public long getRetryPkgId() {
            return this.bundle.getLong("retryPkgId");
        }

        public boolean getTlvFlag() {
            return this.bundle.getBoolean("tlvFlag");
        }

        public byte[] getBusiData() {
            return this.bundle.getByteArray("busiData");
        }

        /**
         * If no priority was set, this returns 0.
         */
        public byte getPriority() {
            return this.bundle.getByte("priority");
        }

        public String getUid() {
            return this.bundle.getString("uid");
        }
    }
}
