/*
 * Stand-in for the TAF JCE library's JceStruct (not served): a struct writes its fields to a
 * JceOutputStream and reads them back from a JceInputStream, each under its own tag.
 */
package com.qq.taf.jce;

public abstract class JceStruct {

    public abstract void writeTo(JceOutputStream os);

    public abstract void readFrom(JceInputStream is);
}
