/*
 * Wraps a native tunnel configuration held through the pointer swigCPtr, and each getter and
 * setter passes that pointer to the matching pjsua2JNI call. The public constructor allocates the
 * native object and owns it. delete frees the object only when it is owned, then zeroes the
 * pointer so later calls do nothing, and finalize calls delete.
 */
package org.pjsip.pjsua2;

public class TunnelConfig {
    /**
     * When true, delete frees the native object. It is cleared before the free so the free happens
     * at most once.
     */
    protected boolean swigCMemOwn;
    private long swigCPtr;

    protected TunnelConfig(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(TunnelConfig obj) {
        // A null wrapper maps to pointer 0.
        return obj == null ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsua2JNI.delete_TunnelConfig(this.swigCPtr);
            }
            // The pointer is zeroed even when it is not owned, so a borrowed object is let go
            // without being freed.
            this.swigCPtr = 0;
        }
    }

    public void setServerURL(String value) {
        pjsua2JNI.TunnelConfig_serverURL_set(this.swigCPtr, this, value);
    }

    public String getServerURL() {
        return pjsua2JNI.TunnelConfig_serverURL_get(this.swigCPtr, this);
    }

    public void setDestHost(String value) {
        pjsua2JNI.TunnelConfig_destHost_set(this.swigCPtr, this, value);
    }

    public String getDestHost() {
        return pjsua2JNI.TunnelConfig_destHost_get(this.swigCPtr, this);
    }

    public void setDestPort(int value) {
        pjsua2JNI.TunnelConfig_destPort_set(this.swigCPtr, this, value);
    }

    public int getDestPort() {
        return pjsua2JNI.TunnelConfig_destPort_get(this.swigCPtr, this);
    }

    public void setProxyAddress(String value) {
        pjsua2JNI.TunnelConfig_proxyAddress_set(this.swigCPtr, this, value);
    }

    public String getProxyAddress() {
        return pjsua2JNI.TunnelConfig_proxyAddress_get(this.swigCPtr, this);
    }

    public void setProxyPort(int value) {
        pjsua2JNI.TunnelConfig_proxyPort_set(this.swigCPtr, this, value);
    }

    public int getProxyPort() {
        return pjsua2JNI.TunnelConfig_proxyPort_get(this.swigCPtr, this);
    }

    /**
     * Allocates a new native object and takes ownership of it.
     */
    public TunnelConfig() {
        this(pjsua2JNI.new_TunnelConfig(), true);
    }
}
