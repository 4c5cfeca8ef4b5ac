/*
 * Turns dotted category codes into the flat row list of a multi-level menu.
 * setFullQualifiedCategories passes the categories to prepare, which fills namesMatrix (code to
 * name) and itemsMatrix (code prefix to its direct child segments). expand and collapse then
 * insert or remove CategoryNode rows in catTreeArray from those maps and hand the ListAdapter a
 * fresh copy. The index-based getters read the list as the last change left it.
 */
package com.nordenia.stencil.lib.core.resources;

import android.app.Activity;

import com.google.common.collect.Lists;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.CategoryNode;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.resource.ListAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CategoryTreeMenuManager {
	private Hashtable<String,String>namesMatrix= new Hashtable<String, String>();
	private Hashtable<String, ArrayList<String>>itemsMatrix= new Hashtable<String, ArrayList<String>>();
	
	private List<Category> fullyQualifiedCategories=new ArrayList<Category>();
	private List<CategoryNode> catTreeArray=new ArrayList<CategoryNode>();
	
	private ListAdapter catTreeAdapter;
	/**
	 * Static, so the index set through setIdxToPaint is shared by every manager; expand marks the
	 * row at that index as painted.
	 */
	private static int idxToPaint=-1;
	
	public static void setIdxToPaint(int idxToPaint_) {
		idxToPaint = idxToPaint_;
	}
	
	/**
	 * The activity must be a MainActivity, which receives the adapter at once.
	 */
	public CategoryTreeMenuManager(Activity activity, ResourcesService service, Type catType){
		catTreeAdapter  = new ListAdapter(activity,R.id.row_cell_text_multilevel,service,catTreeArray,catType);
		((MainActivity) activity).setCategoriesAdapter(catTreeAdapter);
	}
	private CategoryNode getEntity(int level, int haschild, String name, String id,boolean paint){
		CategoryNode entity=new CategoryNode();
		entity.id=id;
		entity.name=name;
		entity.isOpened=false;
		entity.level=level;
		entity.hasChild=haschild;
		entity.paint=paint;
		return entity;
	}
	public void expand(String node, String selectedCat){
		List<String> keys=itemsMatrix.get(node);
		if(keys!=null){
			// A code without a dot is a root: its children replace the whole list as level-0 rows,
			// with ids formed as node.child.
			if (node.indexOf(".")==-1){
				catTreeArray.clear();
				//Ponemos la primera fila
				for (String categoria: keys){
					categoria=node + "." + categoria;
					ArrayList<String> hijo = itemsMatrix.get(categoria);
					int hasChildren=(hijo!=null && hijo.size()>0? 1:0); //tiene hijo?
					boolean paint=false;
					String name = namesMatrix.get(categoria);
					if (name==null){
						name=categoria;
					}
					catTreeArray.add(getEntity(0, hasChildren, name, categoria, paint));

				}
			}else{
			// Otherwise the row for node is found and its children are inserted right after it,
			// one level deeper. The loop keeps running over the grown list, but the new rows have
			// ids node.child and never match node again.
			for (int idxCategories=0; idxCategories < catTreeArray.size(); idxCategories++){
				CategoryNode entity= catTreeArray.get(idxCategories);
				if (idxCategories == idxToPaint){
					catTreeArray.get(idxCategories).paint=true;				
				}
				if(entity.toString().equals(node) || entity.id.equals(node)){
					setOpened(idxCategories, true);
					//Agregamos todos los hijos debajo del idxCategories
					int idxNewPosition=idxCategories+1;
					for (int idxLevel=0;idxLevel<keys.size();idxLevel++){
						String categoria=keys.get(idxLevel);
						categoria=node + "." + categoria;
						ArrayList<String> hijo = itemsMatrix.get(categoria);
						int i=(hijo!=null && hijo.size()>0? 1:0);
						boolean paint=false;
						String name = namesMatrix.get(categoria);
						if (name==null){
							name=categoria;
						}
						catTreeArray.add(idxNewPosition, getEntity(entity.level+1, i, name, categoria, paint));
						idxNewPosition+=1;
					}
				}
			}
			}
			catTreeAdapter.swap(Lists.newArrayList(catTreeArray));	
		}else{
			catTreeArray.clear();
			Set<String> keyss=namesMatrix.keySet();
			for(Iterator<String> iterator= keyss.iterator(); iterator.hasNext();){
				String categoria=iterator.next();
				String name = namesMatrix.get(categoria);
				if (name==null){
					name=categoria;
				}
				catTreeArray.add(getEntity(0, 0, name, categoria, false));
				catTreeAdapter.swap(Lists.newArrayList(catTreeArray));
			}
		}
	}
	/**
	 * Children are collapsed first, each with the flag true; then rows whose id ends with nodo are
	 * removed if the flag is set. Passing false at the top removes only the descendants and keeps
	 * nodo's own row, while passing true removes that row too.
	 */
	public void collapse(String nodo,boolean colllapse){
		List<String> keys=itemsMatrix.get(nodo);
		if(keys!=null){
			for (String key:keys){
				String category=nodo+ "." + key;
				collapse(category,true);
			}
		}
		if (nodo!=null){
			// Walks backwards so a removal does not shift rows not yet checked.
			for(int i=catTreeArray.size()-1;i>=0; i--){
				CategoryNode entity=catTreeArray.get(i);
				if (entity.id.endsWith(nodo) && colllapse){
					catTreeArray.remove(i);
				}
			}
		}
		catTreeAdapter.swap(Lists.newArrayList(catTreeArray));	
	}

	public void setFullQualifiedCategories(List<Category> data) {
		this.fullyQualifiedCategories = data;
		prepare();		
	}
	
	/**
	 * Example: hierarchy "A.B.C" maps itemsMatrix "A" to [B] and "A.B" to [C]; for "A.B.C" itself
	 * getHijo returns "" and nothing is added. Duplicate children are skipped, so all categories
	 * under "A" share one list.
	 */
	private void prepare(){
		for (Category treeItem: fullyQualifiedCategories){
			String family=treeItem.getHierarchy();
			String name= treeItem.getName();	
			namesMatrix.put(family, name); //codigo categoria y nombre de categoria
			//Sacamos la familia padre del hijo
			String[] parts=family.split("\\.");
			String tmp="";
			for (int i=0;i<parts.length;i++){
				tmp+=parts[i];
				String child=getHijo(family, tmp);
				//Unimos a Itemsmatrix
				ArrayList<String> childs=itemsMatrix.get(tmp);
				if (!child.equals("")){
					if(childs==null){
						ArrayList<String> tmpChild=new ArrayList<String>();
						tmpChild.add(child);
						itemsMatrix.put(tmp,tmpChild);
					}else{
						if(!childs.contains(child)){
							childs.add(child);
							itemsMatrix.put(tmp, childs);
						}	
					}
				}
				if (i+1<=parts.length) tmp+=".";
			}
		}

	}
	
	/**
	 * Returns the segment right after padres in familia, or "" when there is none: for
	 * ("A.B.C","A") the rest ".B.C" loses its dot and is cut at the next one, giving "B".
	 */
	private String getHijo(String familia, String padres){
		String hijo=familia.startsWith(padres)? familia.substring(padres.length()) : familia;
		if (hijo.equals(familia)){
			hijo=""; //no hubo hijos
		}else{
			if (hijo.length()>0){
				hijo=hijo.substring(1);
			}
			int idxFirstDot=hijo.indexOf(".");
			if(idxFirstDot>0){
				hijo=hijo.substring(0, idxFirstDot);
			}
		}
		return hijo;
	}

	public void setOpened(int index, boolean b) {
		catTreeArray.get(index).isOpened=b;		
	}

	public void setCategoryClickListener(ListAdapter.OnCategoryClickListener catClickListener) {
		catTreeAdapter.setOnCategoryClickListener(catClickListener);
	}

	public void resetAdapter() {
		catTreeAdapter.swap(null);
	}

	public String getCategoryName(int index) {
		return catTreeArray.get(index).name;
	}
	
	public String getCategoryCode(int index) {
		return catTreeArray.get(index).id;
	}
	
	/**
	 * Collects the ids of rows that expand marked opened, in their current list order.
	 */
	public List<String> getExpandedIds() {
	    ArrayList<String> openedList = new ArrayList<String>();
	    
	    for(Iterator<CategoryNode> it = catTreeArray.iterator(); it.hasNext();) {
	        CategoryNode cn = it.next();
	        if(cn.isOpened) {
	            openedList.add(cn.id);
	        }
	    }
	    
	    return openedList;
    }
	

}
