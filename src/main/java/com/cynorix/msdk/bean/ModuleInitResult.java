/*
 * Reports whether one named module finished initialising. toJson turns the two public fields into
 * an object such as {"moduleName":"push","moduleInitResult":true}.
 */
package com.cynorix.msdk.bean;

import com.google.gson.Gson;

import java.io.Serializable;

public class ModuleInitResult implements Serializable {

    /**
     * 初始化的模块名
     */
    public String moduleName;

    /**
     * 模块是否初始化成功
     */
    public boolean moduleInitResult;

    public ModuleInitResult(String moduleName, boolean moduleInitResult) {
        this.moduleName = moduleName;
        this.moduleInitResult = moduleInitResult;
    }

    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }

}
