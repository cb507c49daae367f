/*
 * Stand-in for the company's unpublished SGM monitoring agent.
 */
package com.talrinor.sgm.agent.config;

/**
 * How the access log reads one method's results: paths into the result and patterns for its code.
 */
public class MethodConfig {

    private String status;

    private String codePath;

    private String msgPath;

    private String succCode;

    private String failCode;

    private String exDataPath;

    public String getStatus() {
        return status;
    }

    public String getCodePath() {
        return codePath;
    }

    public MethodConfig setCodePath(String codePath) {
        this.codePath = codePath;
        return this;
    }

    public String getMsgPath() {
        return msgPath;
    }

    public MethodConfig setMsgPath(String msgPath) {
        this.msgPath = msgPath;
        return this;
    }

    public String getSuccCode() {
        return succCode;
    }

    public MethodConfig setSuccCode(String succCode) {
        this.succCode = succCode;
        return this;
    }

    public String getFailCode() {
        return failCode;
    }

    public MethodConfig setFailCode(String failCode) {
        this.failCode = failCode;
        return this;
    }

    public String getExDataPath() {
        return exDataPath;
    }

    public MethodConfig setExDataPath(String exDataPath) {
        this.exDataPath = exDataPath;
        return this;
    }
}
