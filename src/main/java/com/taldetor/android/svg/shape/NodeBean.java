/*
 * Stores a path shape as an ordered list of node attributes and replays them into an Android Path.
 * Serialization writes the parent's common shape record, then a presence flag, a count and each
 * node. The enclosing SvgBean reads that common record itself, so readExternal here reads only the
 * node part and then rebuilds the transient path.
 */
package com.taldetor.android.svg.shape;

import android.graphics.Path;

import com.taldetor.android.svg.Svg2BeanConverter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class NodeBean extends SvgShape {

	private ArrayList<NodeAttributeBean> nodeAttributeBeanList = new ArrayList<NodeAttributeBean>() ;

	/**
	 * @return the nodeAttributeBeanList
	 */
	public ArrayList<NodeAttributeBean> getNodeAttributeBeanList() {
		return nodeAttributeBeanList;
	}

	/**
	 * @param nodeAttributeBeanList the nodeAttributeBeanList to set
	 */
	public void setNodeAttributeBeanList(
			ArrayList<NodeAttributeBean> nodeAttributeBeanList) {
		this.nodeAttributeBeanList = nodeAttributeBeanList  ;
	}


	public void addToNodeAttributeBeanList(NodeAttributeBean nodeAttributeBean){
		nodeAttributeBeanList.add(nodeAttributeBean) ;
	}
	
	/**
	 * A new Path is built on each call and replaces the old one. Commands that match none of the
	 * four constants add nothing, and an empty list gives an empty path.
	 */
	public void generatePath(SvgBean svgBean){

		Path path = new Path();
		
		for(NodeAttributeBean pathBean :  nodeAttributeBeanList ){
			
			/* 1 is for move command. */
			/* 2 is for line command. */
			/* 3 is for curve command. */
			/* 4 is for Quad command. */
			
			int command = pathBean.getCommand() ;
			
			if(command == Svg2BeanConverter.MOVE_TO){
				path.moveTo(pathBean.getFx(), pathBean.getFy()) ;
			}
			
			else if(command == Svg2BeanConverter.LINE_TO){
				path.lineTo(pathBean.getFx(), pathBean.getFy()) ;
			}
			
			else if(command == Svg2BeanConverter.CUBIC_TO){
				path.cubicTo(pathBean.getFx(), pathBean.getFy(), pathBean.getFx1(), pathBean.getFy1(), pathBean.getFx2(), pathBean.getFy2()) ;

			}
			
			else  if(command == Svg2BeanConverter.QUAD_TO){
				path.quadTo(pathBean.getFx(), pathBean.getFy(), pathBean.getFx1(), pathBean.getFy1()) ;
			}

		}
		
		setPath(path);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		boolean isExists = input.readBoolean() ;
		
		// With a false flag the list keeps its current value, which is an empty list for a new
		// instance, so a null list that was written out reads back empty.
		if(isExists){
			int size = input.readInt() ;
			nodeAttributeBeanList = new ArrayList<NodeAttributeBean>(size) ;
			NodeAttributeBean n = null ;
			for(int i = 0 ; i < size ; i++){
				n = new NodeAttributeBean() ;
				n.readExternal(input);
				nodeAttributeBeanList.add(n) ;
			}
		}
		
		// Needed because the path itself is not stored; without this call a loaded shape would
		// have no geometry.
		generatePath(null);
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		if(nodeAttributeBeanList != null){
			output.writeBoolean(true) ;
			output.writeInt(nodeAttributeBeanList.size()) ;
			
			for(NodeAttributeBean n : nodeAttributeBeanList){
				n.writeExternal(output);
			}
			
		}else{
			output.writeBoolean(false) ;
		}
	}


}
