package com.tibco.pvm.infra.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A utility class used to union 2 sorted lists into a new list.<p> 
 * 
 * The Unioning of the lists implicitly removes duplicate items in the source list if an equivalent item is found in the fill list.
 * 
 * <pre> example:
 *  The source list contains the following values: 1,2,3,4,5,6
 *  The fill list contains the following values: 2,4,6,7
 *  Will result in a new list containing the following values: 1,2,3,4,5,6,7
 *  </pre>
*/
public class IpmUnionUtil
{
 
    private IpmUnionUtil()
    {
        // Static utility class, not instantiated
    }
    
    /**
     * Maps an item of either input list to the output type.
     */
    interface Converter<O,I>
    {
        O convert(I obj);
    }
    
    //A comparison method which provides a total ordering on its elements.
    interface XComparator<A,B>
    {
        //Compares its two arguments for order
        int compare(A o1,B o2);
    }
    
    /**
     * This performs a union on the 2 lists.  The list <b>sourceList</b> is not modified; the result is built in a new list.
     * <p>
     * APPLICATION:
     * A sample application is illustrated below for performing a union on 2 differently structured collections.
     * <code>
     * <pre>
    	//Build the 2 source lists.
    	List<Task> taskList = new ArrayList<Task>();
    	taskList.add(new Task(0));
    	taskList.add(new Task(1));
    	taskList.add(new Task(2));
    	//Build the list to perform the union with
    	List<Job> jobList = new ArrayList<Job>();
    	jobList.add(new Job(1));
    	jobList.add(new Job(3));
    	//Build the comparator
    	XComparator<Task,Job> comp=new XComparator<Task, Job>()
    	{
    		public int compare(Task obj1, Job obj2)
    		{
    			if(obj1.number<obj2.cpu)
    			{
    				return -1;
    			}
    			else if(obj1.number>obj2.cpu)
    			{
    				return 1;
    			}
    			return 0;
    		}
    	};
    	//Build the conversion methods from each input type to the output type.
    	//In this example we want to convert everything from a Task object to a Job object.
    	Converter<Job, Task> conv1=new Converter<Job, Task>()
    	{
    		public Job convert(Task object)
    		{
    			Job returnObj=new Job(object.number);
    			return returnObj;
    		}
    	};
    	Converter<Job, Job> conv2=new Converter<Job, Job>()
    	{
    		public Job convert(Job object)
    		{
    			return object;
    		}
    	};
    	//Perform the union of the taskList with the jobList excluding any duplicate items.
    	List<Job> finalJobList=IpmUnionUtil.union(taskList, jobList, comp, conv1, conv2);
     * </pre>
     * </code>
     * 
     * @param <O>
     * 		The data type to be put in the returned list.
     * @param <A>
     * 		The data type contained in the source list.
     * @param <B>
     * 		The data type contained in the fill list.
     * @param sourceList
     * 		The sorted source list.
     * @param fillList
     * 		The sorted fill list.
     * @param comparatorObj
     * 		The object used to determine the relationship between 2 objects:<br>
     * 		Ints:	0:equals<br>
     * 				1:object 1 greater than object 2<br>
     * 				-1:object 1 less than object 2
     * @param converterObjT1
     * 		Object used to convert an object from the source list type into the return type
     * @param converterObjT2
     * 		Object used to convert an object from the fill list type into the return type.
     * @return
     * 		The unioned list.
     */
    
    public static <O,A,B> List<O> union(List<A> sourceList, List<B> fillList,
    									XComparator<A,B> comparatorObj,
    									Converter<O,A> converterObjT1,
    									Converter<O,B> converterObjT2)
    {
    	// Both inputs must already be sorted by comparatorObj; the merge is one pass and does not
    	// sort.
    	List<O> finalList=new ArrayList<O>();
    	//Store the length of the fill Array
    	int lengthLeft=fillList.size();
    	//Store the length of the source Array
    	int lengthRight=sourceList.size();
    	//Variable to store the current index on the source Array
    	int indexSrc=0;
    	//The index to store the current index on the fill Array
    	int indexFill=0;
    	//Iterate through both arrays to find matches
    	while(indexSrc<lengthRight && indexFill<lengthLeft)
    	{
    		//Fetch the source object
    		A srcObj=sourceList.get(indexSrc);
    		//Fetch the fill object
    		B fillObj=fillList.get(indexFill);
    		//Perform the type specific comparison
    		int results=comparatorObj.compare(srcObj, fillObj);
    		//Check if the source is greater than the fill
    		if(results==1)
    		{
    			//Do not increment the index for the source...
    			//Add the converted fill object...
    			finalList.add(converterObjT2.convert(fillObj));
    			//Continue to the next item...
    			indexFill++;
    		}
    		//Check if the source is less than the fill...
    		else if(results==-1)
    		{
    			//Add the converted source object...
    			finalList.add(converterObjT1.convert(srcObj));
    			//Increment the source index...
    			indexSrc++;
    		}
    		//According to the above processes, the items must be equal...
    		else
    		{
    			//If the objects are equal, favor the fill object...
    			finalList.add(converterObjT2.convert(fillObj));
    			//Increment the source and fill index...
    			indexFill++;
    			// On a match one item comes out for two in; duplicates within one list are not
    			// removed.
    			indexSrc++;
    		}
    	}
    	//If the fill list as been exhausted, add the remaining elements in the collectionSrc...
    	for(int i=indexSrc;i<lengthRight;i++)
    	{
    		//Fetch the current source object, convert it and add it...
    		finalList.add(converterObjT1.convert(sourceList.get(i)));
    	}
    	//If the source list has been exhausted,
    	//Check if the fill as been exhausted
    	//If not, add the remaining items on the fill list into the final list.
    	//Otherwise, if both have been exhausted, it will skip the iteration loop
    	//as indexFill will be >= the length of the fill list. 
    	for(int i=indexFill; i<lengthLeft; i++)
    	{
    		//Fetch the current fill object, convert it and add it...
    		finalList.add(converterObjT2.convert(fillList.get(i)));
    	}
    	//finalArray is filled with items from both lists and might
    	//contain less values than the lengths of the 2 lists combined
    	//if duplicate values have been found.
    	//Return the unioned results...
    	return finalList;
    }
    
    
    
		
	static class Item
	{
		String title;
		int pos; 
		Item(String title,int pos)
		{
			this.title=title;
			this.pos=pos;
		}
		public String toString()
		{
			return String.format("Item[ %s, %d]", title, pos);
		}
	}
	/**
	 * Demo: the first union gives 1..6 with L2 items at 2 and 4; the second gives L3 items at 3,
	 * 4, 5.
	 */
	public static void main(String[] args)
	{
		List<Item> itemList_1=Arrays.asList(new Item[]{new Item("L1", 1),new Item("L1", 2),new Item("L1", 3),new Item("L1", 4),new Item("L1", 5),new Item("L1", 6)});
		List<Item> itemList_2=Arrays.asList(new Item[]{new Item("L2", 2),new Item("L2", 4)});
		List<Item> itemList_3 =Arrays.asList(new Item[]{new Item("L3", 3),new Item("L3", 4),new Item("L3", 5)});
		XComparator<Item, Item> cmp=new XComparator<Item, Item>()
		{
			public int compare(Item obj1, Item obj2)
			{
				if(obj1.pos<obj2.pos)
				{
					return -1;
				}
				if(obj1.pos>obj2.pos)
				{
					return 1;
				}
				return 0;
			}
			
		};
		
		Converter<Item, Item> convertItem=new Converter<Item, Item>()
		{
			public Item convert(Item object)
			{
				return object;
			}
			
		};
		
		List<Item> result = union(itemList_1, itemList_2, cmp, convertItem, convertItem);
		System.out.println("List: "+ result);
		
		
		
		result = union(itemList_1, itemList_3, cmp, convertItem, convertItem);
		System.out.println("List: "+ result);
	}
	
	

}
