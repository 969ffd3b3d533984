package com.tibco.pvm.bpel.msg;

import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.msg.util.PmBpelCorrelationSet;
import com.tibco.pvm.bpel.msg.util.PmBpelPartnerOp;
import com.tibco.pvm.bpel.msg.util.PmBpelPendingMessage;
import com.tibco.pvm.bpel.msg.util.PmBpelReceiveStarter;
import com.tibco.pvm.bpel.msg.util.PmBpelService;
import com.tibco.pvm.bpel.msg.util.PmBpelWaitingReceiver;
import com.tibco.pvm.dataexch.xml.message.PmxWSDLMessage;

import java.util.Date;
import java.util.List;

/**
 * Provides a service for managing messages coming from the outside
 * of the engine.
 *
 */
@SuppressWarnings("deprecation")
public interface PmBpelMsgService {

  /**
   * Check if the message service is persistent.
   * @return true if the message service is persistent
   */
  public boolean isPersistent();

  /**
   * Adds a row to the correlation message tracker.
   * This tracker keeps track of message correlations
   * for messages that have been seen.
   *
   * @param context the context
   * @param correlationSetsId the correlation set
   * @param operationId this must be either a receive or onMessage
   * @param evalCorrelationData correlation data that may be used to lookup this
   * @param process the process
   */
  public void trackMessage(PmContext          context,
                           long               correlationSetsId,
                           long               operationId,
                           String             evalCorrelationData,
                           PmProcessInstance  process);

  /**
   * Finds whether there is a wire tap enabled for a process instance.
   * A wire tap is a correlation such that the lowest operation id
   * points to a tap operation.
   *
   * @param context context
   * @param process the process instance id, which cannot be null
   * @param startOperationId specifies the minimum operation id to consider
   * @return whether a wire tap exists
   */
  public boolean findTrackedMessageProcess(PmContext          context,
                                           PmProcessInstance  process,
                                           long         startOperationId);

  /**
   * Finds a message tracked process instance correlated by the given read ahead operation.
   * The process instance is correlated if there is already an onMessage
   * operation for this instance to begin the process.
   * @param context context
   * @param correlationSetsId the correlation set
   * @param startOperationId specifies the minimum operation id to consider
   * @param evalCorrelationData the instance to compare against
   * @return the correlated process instance
   */
  public PmProcessInstance findTrackedMessageProcess(PmContext     context,
                                                   long           correlationSetsId,
                                                   long           startOperationId,
                                                   String         evalCorrelationData);

  /**
   * Deletes tracked messages for a process.
   *
   * @param context context
   * @param process to delete
   */
  public void deleteTrackedMessages(PmContext          context,
                                    PmProcessInstance  process);

  /**
   * Adds a lock for the given module that must be held
   * to execute any instance of a process definition that uses a join operation.
   * <br><br>
   *
   * @param context context
   * @param pd the process definition
   */
  public void addJoinLock(PmContext context,
                             PmProcessDefinition pd);

  /**
   * Acquires a lock for the given module that must be held
   * to execute a process that uses a join operation.
   * <br><br>
   * If the join lock does not exist,
   * the lock is created and acquired without blocking.
   *
   * @param context context
   * @param pd the process definition
   */
  public void acquireJoinLock(PmContext context,
                             PmProcessDefinition pd);

  /**
   * Removes a join lock, using an acquire to block until no other process
   * instance using join exists.
   *
   * @param context context
   * @param pd the process definition
   */
  public void removeJoinLock(PmContext context,
                             PmProcessDefinition pd);

  /**
   * Create a PmBpelService.
   *
   * @param context context
   * @param name the service name, which is typically a NodeQName that stringifies to Namespace}Local
   * @param namespace the service namespace
   * @param moduleName the ALRDINFO module name
   * @param wsdlFilePath the archive containing the wsdl
   * @param version the module version
   * @return PmBpelService
   */
  public PmBpelService createService(PmContext    context,
                                     String       name,
                                     String       namespace,
                                     String       moduleName,
                                     String       wsdlFilePath,
                                     int version);
  /**
   * Return the service id for a module.
   *
   * @param context context
   * @param name the service name, which is typically a NodeQName that stringifies to Namespace}Local
   * @param namespace the service namespace
   * @param moduleName the ALRDINFO module name
   * @param wsdlFilePath the archive containing the wsdl
   * @param version the module version
   * @return id of the service, or null when it doesn't exist
   */
  public Long getServiceId(PmContext    context,
                           String       name,
                           String       namespace,
                           String       moduleName,
                           String       wsdlFilePath,
                           Integer      version);
  /**
   * Return all services for a module.
   *
   * @param context context
   * @param name the service name, which is typically a NodeQName that stringifies to Namespace}Local
   * @param namespace the service namespace
   * @param moduleName the ALRDINFO module name
   */
  public List<PmBpelService> getServices(PmContext    context,
                                         String       name,
                                         String       namespace,
                                         String       moduleName);
  /**
   * Return a service.
   *
   * @param context context
   * @param serviceId the service id
   * @return the service, or null when it doesn't exist
   */
  public PmBpelService getService(PmContext    context,
                                  long         serviceId);

  /**
   * Return true if any services exist with the given name (and namespace).
   *
   * @param context context
   * @param name the service name, which is typically a NodeQName that stringifies to Namespace}Local
   * @param namespace the service namespace
   * @return true if services exist
   */
   public boolean hasServices(PmContext    context,
                              String       name,
                              String       namespace);

  /**
   * Delete the service.
   *
   * @param context context
   * @param serviceId the service id
   */
  public void deleteService(PmContext    context,
                            long         serviceId);

  /**
   * Delete services for a module.
   *
   * @param context context
   */
  public void deleteServices(PmContext    context,
                             String         moduleName,
                             String         appName,
                             Integer        version);

  /**
   * Create a PmBpelPartnerOp.
   *
   * @param context context
   * @param serviceId the service id
   * @param operationName partner operation name
   * @return the partner op, or null when it exists
   */
  public PmBpelPartnerOp createPartnerOp(PmContext  context,
                                         long       serviceId,
                                         String     operationName);

  /**
   * Return the partner op id.
   *
   * @param context context
   * @param serviceId the service id
   * @param operationName partner operation name
   * @return the operation id, or null when it doesn't exist
   * @see createPartnerOp
   * @see PmBpelMsgService#getPartnerOp
   */
  public Long getPartnerOpId(PmContext    context,
                             long         serviceId,
                             String       operationName);

  /**
   * Return the partner op.
   *
   * @param context context
   * @param partnerOpId the partner op id
   * @return the partner op, or null when it doesn't exist
   * @see createPartnerOp
   * @see PmBpelMsgService#getPartnerOpId
   */
  public PmBpelPartnerOp getPartnerOp(PmContext    context,
                                      long         partnerOpId);

  /**
   * Obtain a lock for the operation. This must be called in a transaction.
   *
   * @param context context
   * @param partnerOpId the partner op id
   */
  public void lockOperation(PmContext context, long partnerOpId);

  /**
   * Delete the partner op.
   *
   * @param context context
   * @param partnerOpId the partner op id
   */
  public void deletePartnerOp(PmContext    context,
                              long         partnerOpId);

  /**
   *
   * Create the receive starters for process definition.
   * The receive starters are the set of correlations groups associated
   * with a process definition that use onMessage or receive having
   * a start operation (bpel:createlnstance).
   *
   * @param context context
   * @param serviceId the service id used to search for the partner op
   * @param processInstance the process definition
   * @param correlationSetsList the list of correlationSets
   * @return the receive starters, when the correlationSetsList is non-empty
   */
  public List<PmBpelReceiveStarter> createReceiveStarters(
                              PmContext                             context,
                              long                                  serviceId,
                              PmProcessInstance                     processInstance,
                              List<? extends PmBpelCorrelationSet>  correlationSetsList);

  /**
   * Return all receive starters for a process definition associated with a service.
   *
   * @param context context
   * @param serviceId the service id used to search for the partner op
   * @param pd the process definition
   * @param correlationSet the correlation set
   * @return the receive starters, when the correlationSetsList is non-empty
   */
  public PmBpelReceiveStarter getReceiveStarter(
                              PmContext                 context,
                              long                      serviceId,
                              PmProcessDefinition       pd,
                              List<? extends PmBpelCorrelationSet>  correlationSet);

  /**
   * Return a receive starter for the id.
   * @param context context
   * @param receiveStarterId the id of the receive starter
   * @return the starter, or null when not found
   */
  public PmBpelReceiveStarter getReceiveStarter(
                              PmContext                 context,
                              long                      receiveStarterId);

  /**
   * Delete the receive starter.
   * @param context context
   * @param receiveStarterId the receive starter id
   */
  public void deleteReceiveStarter(PmContext    context,
                                   long         receiveStarterId);

  /**
   * Delete all receive starters associated with a process instance.
   * @param context context
   * @param processInstance the process instance
   */
  public void deleteReceiveStarter(PmContext         context,
                                   PmProcessInstance processInstance);

  /**
   * Create the waiting receiver.
   * @param context context
   * @param receiveTask the receive task
   * @param operationId the operation id
   * @param correlationSetsId used to correlate corrData
   * @param corerlationData used to identify the correlation data
   * @return the waiting receiver
   */
  public PmBpelWaitingReceiver createWaitingReceiver(
                                           PmContext context,
                                           PmTask    receiveTask,
                                           long      operationId,
                                           long      correlationSetsId,
                                           String    corerlationData);

  /**
   * Return a list of all the waiting receivers for operation id and
   * correlation set id.
   * @param context context
   * @param operationId the operation id
   * @param correlationSetsId used to correlate corrData
   * @return the waiting receivers, or an empty list
   */
  public List<PmBpelWaitingReceiver> getWaitingReceiver(
                                           PmContext context,
                                           long      operationId,
                                           long      correlationSetsId);

  /**
   * Return waiting receiver for id.
   *
   * @param context context
   * @param receiverId the operation id
   * @return PmBpelWaitingReceiver object, or null
   */
  public PmBpelWaitingReceiver getWaitingReceiver(PmContext context,
                                                  long      receiverId);

  /**
   * Find the waiting receiver.
   * @param context context
   * @param receiveTask the receive task
   * @param operationId the operation id
   * @param correlationSetsId used to correlate data
   * @return the waiting receiver, or null
   */
  public PmBpelWaitingReceiver findWaitingReceiver(
                                           PmContext context,
                                           PmTask    receiveTask,
                                           long      operationId,
                                           long      correlationSetsId);

  /**
   * Find the unique waiting receiver for the process.
   *
   * @param context context
   * @param processInstanceId filter on process instance id, Unless and onAlarm
   * @param containingTask to filter on a particular task within the process, which must be non-null
   * @param operationId specified the operation id
   * @param correlationSetsId used to correlate corrData
   * @return the waiting receiver, or null
   */
  public PmBpelWaitingReceiver findWaitingReceiver(
                                           PmContext context,
                                           long      processInstanceId,
                                           PmTask    containingTask,
                                           long      operationId,
                                           long      correlationSetsId);


  /**
   * Notify a waiting receiver with a message
   * id. The implement will asynchronously take the message and send it to
   * the receiver.
   *
   * @param context context
   * @param receiver the receiver
   * @param messageId message contents to send
   */
  public void notifyWaitingReceiver(PmContext               context,
                                    PmBpelWaitingReceiver   receiver,
                                    Long messageId);

  /**
   * Delete the waiting receiver.
   * @param context context
   * @param receiverId the waiting receiver id
   */
  public void deleteWaitingReceiver(PmContext    context,
                                    long         receiverId);

  /**
   * Delete all waiting receivers for a
   * task.  This is called when the receiving
   * task goes away.
   *
   * @param context context
   * @param receiveTask the receiving task to remove
   */
  public void deleteWaitingReceiver(PmContext    context,
                                    PmTask       receiveTask);

  /**
   * To enqueue a pending message.
   *
   * @param context context
   * @param partnerOpId
   * @param correlationSetsId
   * @param messageId
   * @param expirationDate
   * @param refContext
   * @param corerlationData
   * @return pending message id
   */
  public long enqueuePendingMessage(
                   PmContext      context,
                   long           partnerOpId,
                   long           correlationSetsId,
                   long           messageId,
                   Date           expirationDate,
                   Object         refContext,
                   String         corerlationData);

  /**
   * To get a pending message.
   *
   * @param context context
   * @param pendingMessageId
   * @return PmBpelPendingMessage
   */
  public PmBpelPendingMessage getPendingMessage(
                   PmContext      context,
                   long           pendingMessageId);

  /**
   * To get pending messages.
   *
   * @param context context
   * @param partnerOpId
   * @param correlationSetsId
   * @return List<PmBpelPendingMessage>
   */
  public List<PmBpelPendingMessage> getPendingMessages(
                   PmContext      context,
                   long           partnerOpId,
                   long           correlationSetsId);

  /**
   * To get all pending messages for a partner operation.
   *
   * @param context context
   * @param partnerOpId
   * @return List<PmBpelPendingMessage>
   */
  public List<PmBpelPendingMessage> getPendingMessages(
                    PmContext      context,
                    long           partnerOpId);

  /**
   * Check if a pending message exists.
   *
   * @param context context
   * @param partnerOpId
   * @param correlationSetsId
   * @return true if exists
   */
  public boolean pendingMessageExists(
                   PmContext      context
                   , long         partnerOpId
                   , long         correlationSetsId);

  /**
   * To remove a pending message.
   *
   * @param context context
   * @param pendingMessageId
   * @return true if deleted
   */
  public boolean deletePendingMessage(
                   PmContext      context,
                   long           pendingMessageId);

  /**
   * To remove all pending messages.
   *
   * @param context context
   * @param partnerOpId
   */
  public void deletePendingMessages(
                   PmContext      context,
                   long           partnerOpId);

  /**
   * This can be used to register a pending message callback
   *
   * @param cbacks
   */
  public void registerCallback(PmPendingMsgCallback cbacks);

  /**
   * @return the registered pending message callback
   */
  public PmPendingMsgCallback getRegisteredCallback();

  /**
   * @param context context
   * @param message
   * @return long
   */
  public long createMessageContent(PmContext context, PmxWSDLMessage message);

  /**
   * @param context context
   * @param messageString
   * @return long
   */
  public long createMessageContent(PmContext context, String messageString);

  /**
   * Get PmxWSDLMessage
   * @param context context
   * @param messageContentId
   * @return PmxWSDLMessage
   */
  public PmxWSDLMessage getMessageContent(PmContext context, long messageContentId);

  /**
   * @param context context
   * @param messageContentId
   * @return String
   */
  public String getMsgContentString(PmContext context, long messageContentId);

  /**
   * delete message content.
   * @param context context
   * @param messageContentId
   */
  public void deleteMessageContent(PmContext context, long messageContentId);

 /**
  * To update whether a message can be retried.
  *
  * @param context context
  * @param messageContentId
  * @param canRetry
  */
  public void setMessageRetry(PmContext context, long messageContentId, boolean canRetry);

  /**
   * Consume a pending message for a task.
   *
   * @param context context
   * @param task task to match against
   * @param operationId operationId for this message
   * @param correlationSetsId correlation set id
   * @param corerlationData string data to correlate with pendingMessage
   * @param useTask whether we need to match the task
   * @return PmBpelPendingMessage
   */
  public PmBpelPendingMessage consumePendingMessage(
                                    PmContext   context
                                    , PmTask      task
                                    , boolean     useTask
                                    , long        operationId
                                    , long        correlationSetsId
                                    , String      corerlationData
                                    , boolean     canRetry);

  /**
   * Consume a pending message by its id.
   *
   * @param context context
   * @param pendingMessageId pending message Id
   * @return the pending message
   */
  public PmBpelPendingMessage consumePendingMessage(
                                    PmContext  context
                                    , long       pendingMessageId);
}
