package com.taldetor.android.svg.shape;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * One command of a path: the command code (1 move, 2 line, 3 cubic, 4 quad; 0 for a token that
 * names no command) and up to three points. A move or line uses Fx, Fy; a quad uses Fx, Fy as
 * the control point and Fx1, Fy1 as the end point; a cubic uses all three.
 */
public class NodeAttributeBean implements Externalizable {

	/**
	 * Stays 0 until setCommand is called or a stream is read.
	 */
	private int command = 0 ;
	private float fx = 0 ;
	private float fy = 0 ;
	private float fx1 = 0 ;
	private float fy1 = 0 ;
	/**
	 * Points a command does not use stay 0 but are still written. Every bean therefore stores one
	 * int and six floats, 28 bytes of data.
	 */
	private float fx2 = 0 ;
	private float fy2 = 0 ;

	/**
	 * Externalizable needs this public no-argument constructor to rebuild the bean before
	 * readExternal.
	 */
	public NodeAttributeBean(){

	}

	/**
	 * @return the command
	 */
	public int getCommand() {
		return command;
	}

	/**
	 * @param command the command to set
	 */
	public void setCommand(int command) {
		this.command = command;
	}

	/**
	 * @return the fx
	 */
	public float getFx() {
		return fx;
	}

	/**
	 * @param fx the fx to set
	 */
	public void setFx(float fx) {
		this.fx = fx;
	}

	/**
	 * @return the fy
	 */
	public float getFy() {
		return fy;
	}

	/**
	 * @param fy the fy to set
	 */
	public void setFy(float fy) {
		this.fy = fy;
	}

	/**
	 * @return the fx1
	 */
	public float getFx1() {
		return fx1;
	}

	/**
	 * @param fx1 the fx1 to set
	 */
	public void setFx1(float fx1) {
		this.fx1 = fx1;
	}

	/**
	 * @return the fy1
	 */
	public float getFy1() {
		return fy1;
	}

	/**
	 * @param fy1 the fy1 to set
	 */
	public void setFy1(float fy1) {
		this.fy1 = fy1;
	}

	/**
	 * @return the fx2
	 */
	public float getFx2() {
		return fx2;
	}

	/**
	 * @param fx2 the fx2 to set
	 */
	public void setFx2(float fx2) {
		this.fx2 = fx2;
	}

	/**
	 * @return the fy2
	 */
	public float getFy2() {
		return fy2;
	}

	/**
	 * @param fy2 the fy2 to set
	 */
	public void setFy2(float fy2) {
		this.fy2 = fy2;
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		// Same order as writeExternal.
		command = input.readInt() ;
		fx = input.readFloat() ;
		fy = input.readFloat() ;
		fx1 = input.readFloat() ;
		fy1 = input.readFloat() ;
		fx2 = input.readFloat() ;
		fy2 = input.readFloat() ;
	}

	/**
	 * readExternal reads in this same order. Changing either side alone shifts every field, and
	 * data already stored reads back wrong.
	 */
	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeInt(command) ;
		output.writeFloat(fx) ;
		output.writeFloat(fy) ;
		output.writeFloat(fx1) ;
		output.writeFloat(fy1) ;
		output.writeFloat(fx2) ;
		output.writeFloat(fy2) ;
	}

}
