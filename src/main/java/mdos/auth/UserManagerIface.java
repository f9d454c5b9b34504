package mdos.auth;

import java.util.Map;

/**
 * UserManagerIface implements an interface for CREATE/UPDATE/DESTROY/CONNECT/LOGIN/LOGOUT
 * operations via the MDOS authorisation service.
 */
public interface UserManagerIface
{
  /**
   * removes an association for this user to some local resource or set of attributes  
   */
  public void logout();
  /**
   * logs into a user account on a domain speficied at process start-up or a 'current' domain of the process cache
   * and otherwise a 'default' domain if no value has been specified and the process cache does not contain
   * a value for the domain specified in the method call
   * @param userName
   * @param userLocalData
   * @return 1 for success 0 for failure
   * @throws mdos.Exception
   */
  public Long login(String userName, Map userLocalData) throws mdos.Exception;
  /**
   *  creates a user account on a domain speficied at process start-up or a 'current' domain of the process cache
   * and otherwise a 'default' domain if no value has been specified and the process cache does not contain
   * a value for the domain specified in the method call
   * @param userName
   * @param userLocalData
   * @return 1 for success 0 for failure
   * @throws mdos.Exception
   */
  public Long create(String userName, Map userLocalData) throws mdos.Exception;
 /**
  *  destroys a user account on a domain speficied at process start-up or a 'current' domain of the process cache
  * and otherwise a 'default' domain if no value has been specified and the process cache does not contain
  * a value for the domain specified in the method call
  * @param userName
  * @return 1 for success 0 for failure
  * @throws mdos.Exception
  */
  public Long destroy(String userName) throws mdos.Exception;
  /**
   * destroys a set of attributes in the process cache for a user account on 
   * a domain speficied at process start-up or a 'current' domain of the process cache
   * and otherwise a 'default' domain if no value has been specified and the process cache does not contain
   * a value for the domain specified in the method call
   * 
   * @param userName
   * @param userLocalData
   * @return 1 for success 0 for failure
   * @throws mdos.Exception
   */
  public Long destroy(String userName, Map userLocalData) throws mdos.Exception;
  
  /**
   * connects to a user account on a domain speficied at process start-up or a 'current' domain of the process cache
   * and otherwise a 'default' domain if no value has been specified and the process cache does not contain
   * a value for the domain specified in the method call.<br/>
   * A 'connect' will fail where either a full 'login' or 'create' must be performed instead.
   * @param userName
   * @param userLocalData
   * @return 1 for success 0 for failure
   * @throws mdos.Exception
   */
  public Long connect(String userName, Map userLocalData) throws mdos.Exception;
 /**
  * connects to a user account on a domain speficied at process start-up or a 'current' domain of the process cache
  * and otherwise a 'default' domain if no value has been specified and the process cache does not contain
  * a value for the domain specified in the method call.<br/>
  * A 'connect' will fail where either a full 'login' or 'create' must be performed instead.<br/>
  * The previous 2 argument 'connect' can still be used to perform a domain name query from the process cache
  * or a default domain.
  * @param userName
  * @param userdata
  * @param domainName
  * @param domainData
  * @return 1 for success 0 for failure 
  * @throws mdos.Exception
  */
  public Long connect(String userName, Map userdata, String domainName, Map domainData) throws mdos.Exception;
  /**
   * updates a set of process attributes for a currently logged in user on a 
   * domain speficied at proccess start-up or a 'current' domain of the 
   * process cache and otherwise a 'default' domain if no value has been 
   * specified and the process cache does not contain a value for the domain 
   * specified in the method call
   * @param userName
   * @param userLocalData
   * @return 1 for success 0 for failure 
   * @throws mdos.Exception
   */
  public Long update(String userName, Map userLocalData) throws mdos.Exception;
  
  /**
   * updates a user set of local or remote attributes of a user on a domain
   * specified in the process cache or a 'default' domain 
   * @param userName
   * @param localData
   * @param remoteData
   * @return 1 for success 0 for failure 
   * @throws mdos.Exception
   */
  public Long update(String userName, Map localData,Map remoteData) throws mdos.Exception;
  /**
   * 
   * @param userName
   * @param userLocalData
   * @param domainName
   * @return 1 for success 0 for failure
   * @throws mdos.Exception
   */
  public Long login(String userName, Map userLocalData,String domainName) throws mdos.Exception;
  /**
   * 
   * @param userName
   * @param userLocalData
   * @param domainName
   * @return 1 for success 0 for failure
   * @throws mdos.Exception
   */
  public Long create(String userName, Map userLocalData,String domainName) throws mdos.Exception;
  /**
   * 
   * @param userName
   * @param domainName
   * @return 1 for success 0 for failure
   * @throws mdos.Exception
   */
  public Long destroy(String userName, String domainName) throws mdos.Exception;
  /**
   * 
   * @param userName
   * @param userLocalData
   * @param domainName
   * @return 1 for success 0 for failure
   * @throws mdos.Exception
   */
  public Long destroy(String userName, Map userLocalData, String domainName) throws mdos.Exception;
  /**
   * 
   * @param userName
   * @param userLocalData
   * @param domainName
   * @return 1 for success 0 for failure
   * @throws mdos.Exception
   */
  public Long connect(String userName,Map userLocalData,String domainName) throws mdos.Exception;
  /**
   * 
   * @param userName
   * @param userData
   * @param userCache
   * @param domainName
   * @param domainCache
   * @return 1 for success 0 for failure
   * @throws mdos.Exception
   */
  public Long connect(String userName,Map userData,String userCache,Map domainName, String domainCache) throws mdos.Exception;
  /**
   * 
   * @param userName
   * @param userLocalData
   * @param domainName
   * @return 1 for success 0 for failure
   * @throws mdos.Exception
   */
  public Long update(String userName,Map userLocalData,String domainName) throws mdos.Exception;
  /**
   * 
   * @param userName
   * @param userLocalData
   * @param userRemoteData
   * @param domainName
   * @return 1 for success 0 for failure
   * @throws mdos.Exception
   */
  public Long update(String userName,Map userLocalData,Map userRemoteData,String domainName) throws mdos.Exception;
}
