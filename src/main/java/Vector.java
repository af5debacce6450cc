/**
 * Keeps up to max objects in fixed slots, with id[] giving each occupied slot its logical index
 * and -1 marking an empty one. addElement fills the first null slot with the next index, elementAt
 * searches id[] for the index, and removeElementAt clears the matching slot and decrements every
 * higher index, so indices stay 0 to size-1. An add when full is logged and dropped.
 */
public class Vector{
	
	private int max;
	public int size;
	public int point;
	public Object[] object;
	public int[] id;
	
	public Vector(int m){
		this.max = m;
		object = new Object[max];
		id = new int[max];
		init();
	}
	
	public int size(){
		return size;
	}
	
	public void removeAllElements() {
		init();
	}
	
	public void init(){
		size = 0;
		for(int j = 0; j < max; j++){
			object[j] = null;
			id[j] = -1;
		}
	}
	
	public void addElement(Object obj){
		if(size < max){
			for(int i = 0; i < max; i++){
				if(object[i] == null){
					id[i] = size++;
					object[i] = obj;
					System.out.println("vector size="+size);
					return;
				}
			}
		}else{
			System.out.println("size="+size);
			System.out.println("vector is full!the value is "+max);
		}
	}
	public Object elementAt(int j){
		for(int i = 0; i < max; i++){
			if(j == id[i]){
				return object[i];
			}
		}
		return null;
	}
	
	public void removeElementAt(int j){
		boolean isF = false;
		for(int i = 0; i < max; i++){
			if(j == id[i]){
				id[i] = -1;
				object[i] = null;
				size--;
				isF = true;
			}
			if(isF)break;
		}
		
		for(int i = 0; i < max; i++) {
			if(id[i] > j)id[i]--;
		}
	}
}
