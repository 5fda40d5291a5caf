package wm.designer.model;

import java.util.LinkedList;
import java.util.List;

public class GeneratedFlowInfo {
	
	private String generatedService;
	private String selectedService;
	private String logicalServer;
	
	/**
	 * Keeps insertion order; addDocument holds it free of duplicates.
	 */
	private List<String> documents = new LinkedList<String>();
	
	private String taskTypeId;
	private String taskTypeName;
	private String inputMappingService;
	private String outputMappingService;
	private String stepType;
	private String jcrFilename;
	
	/**
	 * @return the stepType
	 */
	public String getStepType() {
		return stepType;
	}
	/**
	 * @param stepType
	 *            the stepType to set
	 */
	public void setStepType(String stepType) {
		this.stepType = stepType;
	}
	
	/**
	 * Only the logical server is required at construction; every other field stays null until its
	 * setter runs.
	 */
	public GeneratedFlowInfo(String logicalServer) {
		setLogicalServer(logicalServer);

	}
	/**
	 * @return the inputMappingService
	 */
	public String getInputMappingService() {
		return inputMappingService;
	}
	/**
	 * @param inputMappingService
	 *            the inputMappingService to set
	 */
	public void setInputMappingService(String inputMappingService) {
		this.inputMappingService = inputMappingService;
	}
	/**
	 * @return the outputMappingService
	 */
	public String getOutputMappingService() {
		return outputMappingService;
	}
	/**
	 * @param outputMappingService
	 *            the outputMappingService to set
	 */
	public void setOutputMappingService(String outputMappingService) {
		this.outputMappingService = outputMappingService;
	}
	
	/**
	 * @return The fully qualified Task service name
	 */
	public String getGeneratedService() {
		return generatedService;
	}
	/**
	 * @param generatedService The fully qualified top level Task service name
	 */
	public void setGeneratedService(String generatedService) {
		this.generatedService = generatedService;
	}
	/**
	 * @return the documents
	 */
	public List<String> getDocuments() {
		// Returns the live list, so callers can change it and bypass the duplicate check in
		// addDocument.
		return documents;
	}
	/**
	 * @param documentType the document type to add, if not already present
	 */
	public void addDocument(String documentType) {
		// contains scans the list, so each add costs linear time in the number of documents
		// already held.
		if(!documents.contains(documentType))
			this.documents.add(documentType);
	}
	/**
	 * @return the logicalServer
	 */
	public String getLogicalServer() {
		return logicalServer;
	}
	/**
	 * @param logicalServer the logicalServer to set
	 */
	public void setLogicalServer(String logicalServer) {
		// Stored as given; null is accepted.
		this.logicalServer =logicalServer;
	}
	/**
	 * @return the fully qualified service name of the wrapped service 
	 */
	public String getSelectedService() {
		return selectedService;
	}
	/**
	 * @param selectedService the fully qualified service name of the wrapped service 
	 */
	public void setSelectedService(String selectedService) {
		this.selectedService = selectedService;
	}
	/**
	 * @return the task type id
	 */
	public String getTaskTypeId() {
		return taskTypeId;
	}
	/**
	 * @param taskTypeId the task type id
	 */
	public void setTaskTypeId(String taskTypeId) {
		this.taskTypeId = taskTypeId;
	}
	/**
	 * @return the task type name
	 */
	public String getTaskTypeName() {
		return taskTypeName;
	}
	/**
	 * @param taskTypeName the task type name
	 */
	public void setTaskTypeName(String taskTypeName) {
		this.taskTypeName = taskTypeName;
	}
	/**
	 * @return The JCR file name
	 */
	public String getJcrFilename() {
		return jcrFilename;
	}
	/**
	 * @param jcrFilename The JCR file name
	 */
	public void setJcrFilename(String jcrFilename) {
		this.jcrFilename = jcrFilename;
	}
}
