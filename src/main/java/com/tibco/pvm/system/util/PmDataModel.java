package com.tibco.pvm.system.util;

import com.tibco.pvm.util.support.PmJavaUtil;

/**
 * Identifies standard data types used within PVM to store data. For each
 * supported data type, there is a unique name (identifying the data type) and
 * an optional description of the data type. Data types other than Java must
 * have configuration information.
 *
 */
public class PmDataModel extends PmConfigModel {

    private final Type type;

    /*
     * Possible data model types
     */
    public enum Type {
        JAVA, BPEL_XML, XML, OTHER;
    }
    
    /**
     * Creates a <code>DataModel</code>
     * 
     * @param type the type of the data
     * @param name the name associated with this data model
     * @param description a description, or the empty string
     * @param configuration configuration information; since it may be 
     *        serialized and stored as part of model definitions, 
     *        <em>it should be serializable</em>
     */    
    public PmDataModel(Type type, String name, String description, Object configuration) {
        // Data models never have an initializer, so initialize() on them does nothing.
        super(name, description, configuration, null);
        // Only JAVA may omit configuration; BPEL_XML, XML and OTHER require one. A null type also
        // needs configuration, because null != JAVA.
        if (type != Type.JAVA) {
        	PmJavaUtil.nonNullParam(configuration, "configuration");
        }
        this.type = type;
    }

    /**
     * Returns the type of this data model.
     * 
     * @return the type of this data model.
     */
    public Type getType() {
        return type;
    }

    /**
     * Built with a null configuration, which the JAVA check allows. Every call to getJavaDataModel
     * returns this same instance.
     */
    private static final PmDataModel javaDataModel =
        new PmDataModel(Type.JAVA, "Java", "Java DataModel", null);
    
    /**
     * Returns the <code>DataModel</code> corresponding to Java data.
     * 
     * @return the <code>DataModel</code> corresponding to Java data.
     */
    public static PmDataModel getJavaDataModel() { 
        return javaDataModel;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Example: type XML and name "orders" give DataModel[XML: 'orders'].
        sb.append("DataModel[").append(type).append(": '")
          .append(getName()).append("']");
        return sb.toString();
    }
    
}
