/*
 * Dispatches incoming RPC requests to locally registered services by the first segment of the
 * method name, and answers the reserved "__bytecode_request" method by delivering a service's
 * implementation JAR. handleRequest either routes the call or hands off to handleBytecodeRequest,
 * which streams the JAR directly for services that support sandboxed execution and otherwise asks
 * the service's backend and normalizes its reply through translateBackendBytecodeResponse.
 * Failures come back as error RpcResponses with codes such as INVALID_PARAMS, UNKNOWN_METHOD or
 * INTERNAL_ERROR rather than as thrown exceptions. The only state involved is the injected
 * LocalServiceRegistry, which is read on every request.
 */
package foundation.url.protocol

import foundation.url.protocol.sandbox.BytecodeProtocol
import foundation.url.protocol.sandbox.SandboxException
import org.json.JSONObject

/**
 * Routes RPC requests and handles bytecode/JAR delivery requests.
 */
class ServiceRoutingHandler(
    private val localServices: LocalServiceRegistry
) : RpcRequestHandler {

    /**
     * Returns a success response carrying the service result, or an error response built from a
     * lookup failure, an inactive service or an exception caught below.
     */
    override suspend fun handleRequest(
        request: Libp2pRpcProtocol.RpcRequest,
        effectHandler: EffectPropagator
    ): Libp2pRpcProtocol.RpcResponse {
        return try {
            // The reserved name is checked before splitting, so a service can never receive it as
            // a routed call.
            if (request.method == "__bytecode_request") {
                handleBytecodeRequest(request)
            } else {
                // Splits only at the first slash, so "calc/add/x" yields "calc" and "add/x", while
                // "calc" alone yields "calc" and an empty path.
                val (serviceIdentifier, path) = request.method.split("/", limit = 2).let {
                    it[0] to if (it.size > 1) it[1] else ""
                }
                val service = localServices.get(serviceIdentifier)
                    ?: return Libp2pRpcProtocol.RpcResponse.error(
                        requestId = request.id,
                        errorCode = "UNKNOWN_METHOD",
                        errorMessage = "No service registered for identifier: $serviceIdentifier"
                    )
                if (!service.isActive) {
                    return Libp2pRpcProtocol.RpcResponse.error(
                        requestId = request.id,
                        errorCode = "INTERNAL_ERROR",
                        errorMessage = "Service '$serviceIdentifier' is not active"
                    )
                }
                // When the effect handler is not a ServiceClientConnection, the cast gives null
                // and the service is still called with no client connection.
                val clientConnection = effectHandler as? ServiceClientConnection
                val result = service.handleRequest(path, request.params, request.metadata, clientConnection)
                Libp2pRpcProtocol.RpcResponse.success(request.id, result)
            }
        } catch (e: IllegalArgumentException) {
            // IllegalArgumentException is caught before the general Exception so it maps to
            // INVALID_PARAMS; bytecode requests catch their own exceptions, so this only applies
            // to routed calls.
            Libp2pRpcProtocol.RpcResponse.error(
                requestId = request.id,
                errorCode = "INVALID_PARAMS",
                errorMessage = e.message ?: "Invalid parameters"
            )
        } catch (e: Exception) {
            Libp2pRpcProtocol.RpcResponse.error(
                requestId = request.id,
                errorCode = "INTERNAL_ERROR",
                errorMessage = e.message ?: "Internal error"
            )
        }
    }

    /**
     * Produces either a not-modified reply, a streamed JAR, or a JSON string translated from the
     * backend, all wrapped as success responses.
     */
    private suspend fun handleBytecodeRequest(request: Libp2pRpcProtocol.RpcRequest): Libp2pRpcProtocol.RpcResponse {
        return try {
            // The payload is converted with toString, so any non-null value is accepted here and
            // left to BytecodeProtocol.parseRequest to validate.
            val payloadString = request.params["payload"]?.toString()
                ?: return Libp2pRpcProtocol.RpcResponse.error(
                    requestId = request.id,
                    errorCode = "INVALID_PARAMS",
                    errorMessage = "Missing 'payload' in bytecode request"
                )
            val bytecodeRequest = BytecodeProtocol.parseRequest(payloadString)
            val serviceIdentifier = bytecodeRequest.serviceIdentifier
            val service = localServices.get(serviceIdentifier)
                ?: return Libp2pRpcProtocol.RpcResponse.error(
                    requestId = request.id,
                    errorCode = "UNKNOWN_METHOD",
                    errorMessage = "No service registered for identifier: $serviceIdentifier"
                )
            if (!service.isActive) {
                return Libp2pRpcProtocol.RpcResponse.error(
                    requestId = request.id,
                    errorCode = "INTERNAL_ERROR",
                    errorMessage = "Service '$serviceIdentifier' is not active"
                )
            }
            if (service.supportsSandboxedExecution()) {
                val clientDigest = bytecodeRequest.cachedDigest
                if (clientDigest != null) {
                    val currentDigest = service.implementationJarDigest
                    // A matching digest lets the client reuse its cached JAR; if either digest is
                    // null the full JAR is sent instead.
                    if (currentDigest != null && currentDigest == clientDigest) {
                        return Libp2pRpcProtocol.RpcResponse.success(
                            request.id,
                            BytecodeProtocol.createNotModifiedResponse(currentDigest)
                        )
                    }
                }
                val jarBytes = service.getImplementationJar()!!
                val className = service.getImplementationClassName()!!
                return Libp2pRpcProtocol.RpcResponse.success(
                    request.id,
                    StreamingBytecodeResponse(request.id, jarBytes, className)
                )
            } else {
                // The reserved method name is passed in the position that routed calls use for the
                // path, with empty params and the caller's metadata forwarded unchanged.
                val backendResponse = service.handleRequest(
                    serviceIdentifier = "__bytecode_request",
                    request = emptyMap<String, Any?>(),
                    metadata = request.metadata
                )
                // The backend may answer in several shapes, so the reply is converted to one
                // protocol JSON string before returning.
                val responseJson = translateBackendBytecodeResponse(backendResponse, serviceIdentifier)
                Libp2pRpcProtocol.RpcResponse.success(request.id, responseJson)
            }
        } catch (e: SandboxException) {
            Libp2pRpcProtocol.RpcResponse.error(
                requestId = request.id,
                errorCode = "INTERNAL_ERROR",
                errorMessage = "Sandbox error: ${e.message}"
            )
        } catch (e: Exception) {
            Libp2pRpcProtocol.RpcResponse.error(
                requestId = request.id,
                errorCode = "INTERNAL_ERROR",
                errorMessage = "Error processing bytecode request: ${e.message}"
            )
        }
    }

    /**
     * Each supported shape is either passed through when it already looks like a protocol
     * response, or rebuilt from base64 JAR data and a class name; any other type, including null,
     * throws.
     */
    private fun translateBackendBytecodeResponse(backendResponse: Any?, serviceIdentifier: String): String =
        when (backendResponse) {
            is JSONObject -> {
                if (isAlreadyBytecodeProtocolResponse(backendResponse))
                    backendResponse.toString()
                else
                    BytecodeProtocol.createResponseFromBase64(backendResponse.getString("jar"), backendResponse.getString("className"))
            }
            is String -> {
                val parsed = JSONObject(backendResponse)
                if (isAlreadyBytecodeProtocolResponse(parsed))
                    backendResponse
                else
                    BytecodeProtocol.createResponseFromBase64(parsed.getString("jar"), parsed.getString("className"))
            }
            is Map<*, *> -> {
                // A map holding "jarBytes" never takes this pass-through branch; it is taken only
                // for a map flagged notModified without "jarBytes".
                if (isAlreadyBytecodeProtocolResponse(JSONObject(backendResponse)) && !backendResponse.containsKey("jarBytes"))
                    JSONObject(backendResponse).toString()
                else if (backendResponse.containsKey("jarBytes")) {
                    // A map with "jarBytes" is rebuilt using "implClassName", whereas the other
                    // shapes read "jar" and "className".
                    val jarBase64 = backendResponse["jarBytes"] as? String
                        ?: throw RuntimeException("Backend bytecode response for service '$serviceIdentifier' has a non-String 'jarBytes' value: ${backendResponse["jarBytes"]?.javaClass?.name}")
                    val className = backendResponse["implClassName"] as? String
                        ?: throw RuntimeException("Backend bytecode response for service '$serviceIdentifier' is missing 'implClassName' key. Got keys: ${backendResponse.keys}")
                    BytecodeProtocol.createResponseFromBase64(jarBase64, className)
                } else {
                    // Maps with neither "jarBytes" nor a true notModified flag must supply "jar"
                    // and "className" as strings, or the error lists the keys actually present.
                    val jarBase64 = backendResponse["jar"] as? String
                        ?: throw RuntimeException("Backend bytecode response for service '$serviceIdentifier' is missing 'jar' key. Got keys: ${backendResponse.keys}")
                    val className = backendResponse["className"] as? String
                        ?: throw RuntimeException("Backend bytecode response for service '$serviceIdentifier' is missing 'className' key. Got keys: ${backendResponse.keys}")
                    BytecodeProtocol.createResponseFromBase64(jarBase64, className)
                }
            }
            is java.io.InputStream -> {
                // The whole stream is read as text and the reader is closed afterwards by use.
                val responseStr = backendResponse.bufferedReader().use { it.readText() }
                val parsed = JSONObject(responseStr)
                if (isAlreadyBytecodeProtocolResponse(parsed))
                    responseStr
                else
                    BytecodeProtocol.createResponseFromBase64(parsed.getString("jar"), parsed.getString("className"))
            }
            else -> throw RuntimeException("Unexpected bytecode response type from service '$serviceIdentifier': ${backendResponse?.javaClass?.name}. Expected a JSON String, Map, JSONObject, or InputStream.")
        }

    /**
     * Treats a reply as already in protocol form when it carries "jarBytes" or a notModified value
     * of true; a missing or non-boolean notModified counts as false.
     */
    private fun isAlreadyBytecodeProtocolResponse(json: JSONObject): Boolean =
        json.has("jarBytes") || json.optBoolean("notModified", false)

}
