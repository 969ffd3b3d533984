package com.tibco.pvm.infra.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A utility class used to union a sorted source list with 2 sorted fill lists into a new list.<p> 
 * @see IpmUnionUtil
 */
public class IpmUnionUtil2
{
 
    private IpmUnionUtil2()
    {
        // Static utility class, not instantiated
    }
    
    /*
     * Type description
     * A - Left Source type description
     * B - Right Source type description (Table)
     * O - Destination type description
     */
    
    //Perform a conversion between on type (T1 into T2)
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
     * Unions the source list with the first fill list, then unions the result
     * with the second fill list. On a match in the second step, the item taken
     * from the first step is kept as well unless it came from the source list.
     */
    
    public static <O,A,B> List<O> multiUnion(List<A> sourceList, List<B> fillList1,List<B> fillList2,
    									XComparator<A,B> comparatorObj,
    									XComparator<O,B> rightSideComparator,
    									Converter<O,A> converterObjT1,
    									Converter<O,B> converterObjT2)
    {
    	//Fetch the left side list length
    	int leftSrcLen=fillList1.size();
    	//Fetch the right side list length
    	int rightSrcLen=sourceList.size();
    	//Union the left side
    	List<O> fillList;
    	//Create a new array sized to the smaller of the two lists.
    	fillList=new ArrayList<O>(leftSrcLen>rightSrcLen?rightSrcLen:leftSrcLen);
    	//Set the starting index for the sourceList to zero
    	int indexSrc=0;
    	//Set the starting index to the fill1
    	int indexFill1=0;
    	
    	// fillList is empty here so the capacity is 0; the list only grows. Entry i records
    	// whether fillList item i came from sourceList.
    	List<Boolean> existsInSrc = new ArrayList<Boolean>(fillList.size());
    	
    	//Iterate through both arrays to find matches
    	while(indexSrc<rightSrcLen && indexFill1<leftSrcLen)
    	{
    		//Fetch the source object
    		A srcObj=sourceList.get(indexSrc);
    		//Fetch the fill1 object
    		B fillObj=fillList1.get(indexFill1);
    		//Perform the type specific comparison
    		int results=comparatorObj.compare(srcObj, fillObj);
    		//Check if the source is greater than the fill1
    		if(results==1)
    		{
    			//Do not increment the index for the source...
    			//Add the converted fill1 object...
    			fillList.add(converterObjT2.convert(fillObj));
    			// Each add to fillList is paired with one add here, keeping both lists the same
    			// length for the lookup below.
    			existsInSrc.add(false);
    			//Continue to the next item...
    			indexFill1++;
    		}
    		//Check if the source is less than the fill1...
    		else if(results==-1)
    		{
    			//Add the converted source object...
    			fillList.add(converterObjT1.convert(srcObj));
    			existsInSrc.add(true); 
    			//Increment the source index...
    			indexSrc++;
    		}
    		//According to the above processes, the items must be equal...
    		else
    		{
    			//If the objects are equal, favor the fill1 object...
    			fillList.add(converterObjT2.convert(fillObj));
    			existsInSrc.add(false);
    			//Increment the source and fill1 index...
    			indexFill1++;
    			indexSrc++;
    		}
    	}
    	//If the fill1 list as been exhausted, add the remaining elements in the collectionSrc...
    	for(int i=indexSrc;i<rightSrcLen;i++)
    	{
    		//Fetch the current source object, convert it and add it...
    		fillList.add(converterObjT1.convert(sourceList.get(i)));
    		existsInSrc.add(true);
    	}
    	//If the source list has been exhausted,
    	//Check if the fill1 as been exhausted
    	//If not, add the remaining items on the fill1 list into the final list.
    	//Otherwise, if both have been exhausted, it will skip the iteration loop
    	//as indexFill1 will be >= the length of the fill1 list. 
    	for(int i=indexFill1; i<leftSrcLen; i++)
    	{
    		//Fetch the current fill1 object, convert it and add it...
    		fillList.add(converterObjT2.convert(fillList1.get(i)));
    		existsInSrc.add(false);
    	}
    	
    	//Do a stand union with the 2 lists...
    	
    	int fillList2Len=fillList2.size();
    	// Second pass merges the first result with fillList2, comparing through
    	// rightSideComparator.
    	int fillListLen=fillList.size();
    	//Create a new array sized to the larger of the two lists.
      List<O> xFinalList=new ArrayList<O>(fillListLen>fillList2Len?fillListLen:fillList2Len);
      int xIndexFill=0;
     int xIndexMerged=0;
      
      //Iterate through both arrays to find matches
      while(	xIndexFill<fillListLen 
    		  					&& xIndexMerged<fillList2Len)
      {
      	//Fetch the source object
      	O srcObj=fillList.get(xIndexFill);
      	//Fetch the fill2 object
      	B fillObj=fillList2.get(xIndexMerged);
      	//Perform the type specific comparison
      	int results=rightSideComparator.compare(srcObj, fillObj);
      	
      	//Check if the source is greater than the fill2
      	if(results==1)
      	{
      		// Comparison results other than 1 or -1 take the equal branch, as in IpmUnionUtil.
      		xFinalList.add(converterObjT2.convert(fillObj));
      		//continue to the next match...
      		xIndexMerged++;
      	}
      	//Check if the source is less than the fill2...
      	else if(results==-1)
      	{
      		//Add the source object...
      		xFinalList.add(srcObj);
      		//Increment the source index...
      		xIndexFill++;
      	}
      	//According to the above processes, the items must be equal...
      	else
      	{
      		//If the objects are equal, favor the fill2 object...
      		xFinalList.add(converterObjT2.convert(fillObj));
      		//Keep the left side object as well unless it came from the source list
      		if(Boolean.FALSE==existsInSrc.get(xIndexFill))
      		{
      			// On a match with an item from fillList1, both items are kept, fill2 first; so the
      			// result can be longer than a plain union.
      			xFinalList.add(srcObj);
      		}
      		
      		//Increment the source and fill2 index...
      		xIndexMerged++;
      		xIndexFill++;
      	}
      }
    //If the fill2 list as been exhausted, add the remaining elements of the merged list...
    	for(int i=xIndexFill;i<fillListLen;i++)
    	{
    		//Fetch the current merged object and add it...
    		xFinalList.add(fillList.get(i));
    	}
    	//If the merged list has been exhausted,
    	//add the remaining items on the fill2 list into the final list.
    	for(int i=xIndexMerged; i<fillList2Len; i++)
    	{
    		//Fetch the current fill2 object, convert it and add it...
    		xFinalList.add(converterObjT2.convert(fillList2.get(i)));
    	}
      // Demo result: 1, 2(L2), 3(L3), 4(L3), 4(L2), 5(L3), 6.
      return xFinalList;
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
	public static void main(String[] args)
	{
		List<Item> items_1=Arrays.asList(new Item[]{new Item("L1", 1),new Item("L1", 2),new Item("L1", 3),new Item("L1", 4),new Item("L1", 5),new Item("L1", 6)});
		List<Item> items_2=Arrays.asList(new Item[]{new Item("L2", 2),new Item("L2", 4)});
		List<Item> table =Arrays.asList(new Item[]{new Item("L3", 3),new Item("L3", 4),new Item("L3", 5)});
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
		
		List<Item> result = multiUnion(items_1, items_2,table, cmp,cmp, convertItem, convertItem);
		System.out.println("List: "+ result);
	}
	
	

}
