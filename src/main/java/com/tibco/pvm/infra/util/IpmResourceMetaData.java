/*
 * Holds a resource's descriptive fields (type, name, module, engine, whether it has instances, a
 * message code and event) as a mutable bean and renders them as JSON with Jackson, either compact
 * or pretty-printed. Jackson builds the output from the public getters, so each getter becomes a
 * JSON property, while the logger has no getter and is left out.
 */
package com.tibco.pvm.infra.util;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;

public class IpmResourceMetaData {
	private int type;
	private String name;
	private String moduleName;
	private String engineName;
	private boolean hasInstances;
	private int messageCode;
	private String messageEvent;
	private final Logger logger;
	
	public IpmResourceMetaData(Logger logger){
		this.logger = logger;
	}
	
    public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getEngineName() {
		return engineName;
	}

	public void setEngineName(String engineName) {
		this.engineName = engineName;
	}

	/**
	 * Jackson strips the "is" prefix, so this value appears in the JSON as "hasInstances".
	 */
	public boolean isHasInstances() {
		return hasInstances;
	}

	public void setHasInstances(boolean hasInstances) {
		this.hasInstances = hasInstances;
	}

	public int getMessageCode() {
		return messageCode;
	}

	public void setMessageCode(int messageCode) {
		this.messageCode = messageCode;
	}

	public String getMessageEvent() {
		return messageEvent;
	}

	public void setMessageEvent(String messageEvent) {
		this.messageEvent = messageEvent;
	}

	/**
	 * A new mapper is built on each call, and on failure the caller gets null rather than an
	 * exception.
	 */
	public String toJson(){
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writeValueAsString(this);
		} catch (IOException e) {
			logger.error("IpmResourceMetaData JSON conversion error");
		}
		return null;
	}
	
	public String toJsonPP(){
		ObjectMapper mapper = new ObjectMapper();
		try {
			// Same null-on-failure behaviour as toJson, but the output is indented across lines.
			return mapper.defaultPrettyPrintingWriter().writeValueAsString(this);
		} catch (IOException e) {
			logger.error("IpmResourceMetaData JSON conversion error");
		}
		return null;
	}
	
}
