/*
 * Common base for every model factory kind: each reports its model name, a description and its
 * factory Type, which the lookup managers use to select and match factories.
 */
package com.tibco.pvm.util.config.model;

public interface PmModelFactory
{

	/**
	 * The property name for specifying the model name as a factory property
	 */
	String MODEL_NAME = "MODEL_NAME";
    
	
	public String getModelName();
	
	public String getDescription();
	
	public Type getFactoryType();
	
    /**
     * Each constant carries the fully qualified name of its factory interface, returned by
     * getClassName.
     */
    public enum Type
    {
        DataModelFactory(PmDataModelFactory.class.getName()),
        
        RuntimeModelFactory(PmRuntimeModelFactory.class.getName()),
        
        StorageModelFactory(PmStorageModelFactory.class.getName()),
        
        CheckpointModelFactory(PmCheckpointModelFactory.class.getName()),

        PagingModelFactory(PmPagingModelFactory.class.getName());
    	
    	private final String className;
    	
    	private Type(String className)
    	{
    		this.className = className;
    	}
    	
    	public String getClassName()
		{
    		return this.className;
		}
    };

	
}
