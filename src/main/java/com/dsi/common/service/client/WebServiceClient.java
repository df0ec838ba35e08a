/*
 * Sends HTTP POST, GET and DELETE calls described by a RequestTO and turns each answer into a
 * ResponseTO holding the status code, the body as text or bytes, and, for most calls, the response
 * headers. Callers share one instance through a lazily created singleton; it keeps no state
 * between calls, since each call builds its own HTTP client. The POST that takes a file list uses
 * the older commons-httpclient API, while the string-payload POST, GET and DELETE use
 * HttpComponents' DefaultHttpClient. The string POST writes its payload to a temp file, uploads it
 * as a multipart part, then deletes it. Protocol and I/O failures are logged and rethrown as
 * WebServiceCallException with the cause attached.
 */
package com.dsi.common.service.client;

import com.dsi.common.service.bean.RequestTO;
import com.dsi.common.service.bean.ResponseTO;
import com.dsi.common.service.constants.WebServiceConstants;
import com.dsi.common.service.exception.WebServiceCallException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebServiceClient {

    /**
     * Set once by getInstance. The class has no instance fields, so this shared object carries
     * nothing from one call to the next.
     */
    private static WebServiceClient INSTANCE;

    /**
     * Private, so the only way to get an object is through getInstance.
     */
    private WebServiceClient()
    {
    	
    }

    /**
     * Being synchronized makes the null check and the assignment one step, so two threads calling
     * at once cannot each create their own instance.
     */
    public static synchronized WebServiceClient getInstance()
    {
        if(INSTANCE == null)
        {
            INSTANCE = new WebServiceClient();
            return INSTANCE;
        }
        else
        {
            return INSTANCE;
        }
    }
    
    private static final Logger LOGGER= Logger.getLogger(WebServiceClient.class.getName());
	
    /**
     * Uploads each file as a multipart part and returns the status code and body text; response
     * headers are not copied into the result. Of the header map, only the authentication entry is
     * sent. Because every Exception is caught below, even a null request or fileList comes back as
     * a WebServiceCallException.
     */
    public ResponseTO executePost(RequestTO request,ArrayList<File> fileList) throws WebServiceCallException{
        
    	ResponseTO responseTO = null;
    	// Fills laParts in the list's iteration order, so part i is the i-th file.
    	int index=0;
    	
            try {
            	
                PostMethod loPostMethod = new PostMethod(request.getConnectionURL());
                LOGGER.info("Inside : executePost(RequestTO request,ArrayList<File> fileList) :: ConnectionURL ----> "+request.getConnectionURL());
                
                // The true argument makes the connection manager close its connection after each
                // use rather than keep it open.
                HttpClient moHttpClient = new HttpClient(new SimpleHttpConnectionManager(true));
                HttpClientParams loParams = moHttpClient.getParams();
                // 8000 ms is how long to wait for a connection from the manager. It is not a limit
                // on reading the response.
                loParams.setConnectionManagerTimeout(8000);
                
                // Sized to the list; an empty list yields a multipart body with no parts.
                Part[] laParts = new FilePart[fileList.size()];

                for(File file : fileList)
                {
                    // The part name is the file's absolute path, not just its file name.
                    laParts[index++] = new FilePart(file.getAbsolutePath(), file);
                    LOGGER.info("Inside : executePost(RequestTO request,ArrayList<File> fileList) :: FileName ----> "+file.getName());
                }

               MultipartRequestEntity loMultipartRequestEntity = new MultipartRequestEntity(laParts, loPostMethod.getParams());
               loPostMethod.setRequestEntity(loMultipartRequestEntity);

               
               // Copies only the authentication entry. It is skipped when the map is null or holds
               // no value for that key.
               if(request != null && request.getHeaderMap() != null && request.getHeaderMap().get(WebServiceConstants.DCTM_REST_AUHTHENTICATION_PARAM) != null)
               {
				loPostMethod.setRequestHeader(WebServiceConstants.DCTM_REST_AUHTHENTICATION_PARAM, request.getHeaderMap().get(WebServiceConstants.DCTM_REST_AUHTHENTICATION_PARAM));
				LOGGER.info("Inside : executePost(RequestTO request,ArrayList<File> fileList) :: DCTM-REST-Authentication ----> header set");
        	   }
               // Sent on every call, with an empty value.
               loPostMethod.setRequestHeader(WebServiceConstants.DCTM_REST_CLIENT, "");
               LOGGER.info("Inside : executePost(RequestTO request,ArrayList<File> fileList) :: DctmRestClient ----> ");
               int liReturnCode = moHttpClient.executeMethod(loPostMethod);
               
               responseTO = new ResponseTO();
               responseTO.setStatusCode(liReturnCode);
               LOGGER.info("Inside : executePost(RequestTO request,ArrayList<File> fileList) :: StatusCode ----> "+liReturnCode);
               
               responseTO.setMessage(loPostMethod.getResponseBodyAsString());
               LOGGER.info("Inside : executePost(RequestTO request,ArrayList<File> fileList) :: Message ----> "+loPostMethod.getResponseBodyAsString());
          
            } catch (Exception e) {
                // Reached for any Exception, including runtime ones. The original is kept through
                // setException, and the wrapper's message joins a constant prefix with the
                // exception's text.
                LOGGER.severe(WebServiceConstants.EXCEPTION_GENERAL_WEB_SERVICE_CLIENT + e);
           		LOGGER.info("Error :: Inside : executePost(RequestTO request,ArrayList<File> fileList) :: "+e);
                e.printStackTrace();
                
                WebServiceCallException wsce = new WebServiceCallException();
                wsce.setMessage(WebServiceConstants.EXCEPTION_WHILE_CALLING_WEB_SERVICE + e);
                wsce.setException(e);
                throw wsce;

            }

        return responseTO;
    }

    /**
     * Posts request.getData() as one multipart file part and sends every header map entry as a
     * header. The result holds body, status and headers. Once the temp file exists, it is deleted
     * on each exit path.
     */
    public ResponseTO executePost(RequestTO request) throws WebServiceCallException{

        ResponseTO responseTO = null; 
        
        // A null payload makes FileWriter.write throw NullPointerException inside persistXml. That
        // exception deletes the file and leaves this method unwrapped, since only IOException is
        // caught below.
        String requestData = request.getData();
        File tempFile=null;
        
        try {
            tempFile = persistXml(requestData);
        } catch (IOException e) {
            LOGGER.severe(WebServiceConstants.EXCEPTION_GENERAL_WEB_SERVICE_CLIENT + e);
       		LOGGER.info("Error : Inside : executePost(RequestTO request) :: "+e);
            e.printStackTrace();
            
            WebServiceCallException wsce = new WebServiceCallException();
            wsce.setMessage(WebServiceConstants.EXCEPTION_IO + e);
            wsce.setException(e);
            throw wsce;
        }
        
            

            // A new client is created per call and shut down once its answer is read, so its
            // connections are not reused between calls.
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost method = new HttpPost(request.getConnectionURL());
            LOGGER.info("Inside : executePost(RequestTO request) :: ConnectionURL ------> "+request.getConnectionURL());
            setHeaders(request,method);
            LOGGER.info("Inside : executePost(RequestTO request) :: Header -----> "+method);

            MultipartEntity entity = new MultipartEntity();
            FileBody fileBody = new FileBody(tempFile);

            // The server receives the payload under the part name "file", with the temp file's
            // generated name.
            entity.addPart("file", fileBody);
            method.setEntity(entity);

            HttpResponse response = null;

            try {
                response = httpclient.execute(method);
            } catch (ClientProtocolException e) {
                
                LOGGER.severe(WebServiceConstants.EXCEPTION_GENERAL_WEB_SERVICE_CLIENT + e);
           		LOGGER.info("Error : Inside : executePost(RequestTO request) :: "+e);
                e.printStackTrace();
                
                WebServiceCallException wsce = new WebServiceCallException();
                wsce.setMessage(WebServiceConstants.EXCEPTION_WHILE_CALLING_WEB_SERVICE + e);
                wsce.setException(e);
                // The finally block further down only covers reading the response, so a failed
                // send must delete the temp file here.
                deleteXml(tempFile);
                throw wsce;
            } catch (IOException e) {
                WebServiceCallException wsce = new WebServiceCallException();
                LOGGER.info("Error : Inside : executePost(RequestTO request) :: "+e);
                e.printStackTrace();
                wsce.setMessage(WebServiceConstants.EXCEPTION_WHILE_CALLING_WEB_SERVICE + e);
                wsce.setException(e);
                // This branch also deletes the temp file, for the same reason as the
                // protocol-error branch.
                deleteXml(tempFile);
                throw wsce;
            }

            try {
                // A response with no entity is read as an empty stream, so the message becomes ""
                // rather than null. GET and DELETE instead leave the message unset.
                InputStream is = response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);

                // No charset is given, so the body is decoded with the platform default.
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuffer output = new StringBuffer();
                String line;
                // readLine strips line endings and the lines are appended with nothing between
                // them, so a body of "a\nb" becomes "ab".
                while ((line = br.readLine()) != null) {
                output.append(line);
                }

                responseTO = new ResponseTO();
                responseTO.setMessage(output.toString());
                LOGGER.info("Inside : executePost(RequestTO request) :: Message ------> "+responseTO.getMessage());
                responseTO.setStatusCode(response.getStatusLine().getStatusCode());
                LOGGER.info("Inside : executePost(RequestTO request) :: StatusCode ------> "+responseTO.getStatusCode());
                responseTO.setHeaders(populateHeaders(response.getAllHeaders()));

            } catch (IOException e) {
                WebServiceCallException wsce = new WebServiceCallException();
                wsce.setMessage(WebServiceConstants.EXCEPTION_WHILE_CALLING_WEB_SERVICE + e);
                LOGGER.info("Error : Inside : executePost(RequestTO request) :: "+e);
                e.printStackTrace();
                wsce.setException(e);
                // Deleting here and again in finally is harmless, because deleteXml skips a file
                // that no longer exists.
                deleteXml(tempFile);
                throw wsce;
            } finally {
                deleteXml(tempFile);
                // Closes this call's connections; the client is not used again.
                httpclient.getConnectionManager().shutdown();
            }
        return responseTO;
    }


    /**
     * Returns the body as text, never as bytes.
     */
    public ResponseTO executeGet(RequestTO request) throws WebServiceCallException{
        
        return executeGet(request, false);
    }


    /**
     * Sends a GET request carrying every header from the request map. A response with no entity
     * returns its status and headers, and no message.
     */
    public ResponseTO executeGet(RequestTO request, boolean getBytes) throws WebServiceCallException{
        // Stays null only if an exception is thrown, so a normal return always gives a ResponseTO.
        ResponseTO responseTO = null;

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet method = new HttpGet(request.getConnectionURL());
            LOGGER.info("Inside : executeGet(RequestTO request,boolean getBytes) :: ConnectionURL ------> "+request.getConnectionURL());
            setHeaders(request,method);
            LOGGER.info("Inside : executeGet(RequestTO request,boolean getBytes) :: Headers ------> "+method);

            HttpResponse response = null;

            try {
                // With no temp file involved, a failed send only needs wrapping before it
                // propagates.
                response = httpclient.execute(method);
            } catch (ClientProtocolException e) {
                LOGGER.severe(WebServiceConstants.EXCEPTION_GENERAL_WEB_SERVICE_CLIENT + e);
           		LOGGER.info("Error : Inside : executeGet(RequestTO request,boolean getBytes) :: "+e);
                e.printStackTrace();
                
                WebServiceCallException wsce = new WebServiceCallException();
                wsce.setMessage(WebServiceConstants.EXCEPTION_WHILE_CALLING_WEB_SERVICE + e);
                wsce.setException(e);
                throw wsce;
            } catch (IOException e) {
                WebServiceCallException wsce = new WebServiceCallException();
                wsce.setMessage(WebServiceConstants.EXCEPTION_WHILE_CALLING_WEB_SERVICE + e);
                wsce.setException(e);
                throw wsce;
            }
            try {
                responseTO = new ResponseTO();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Raw bytes are returned only when asked for and the entity is streaming. With
                // getBytes true but a non-streaming entity, the body falls through to the text
                // branch and bytes stay unset.
                if(getBytes && response.getEntity() != null && response.getEntity().isStreaming())
                {
                    // writeTo copies the whole entity into memory, so the result's size grows with
                    // the response.
                    response.getEntity().writeTo(baos);
                    responseTO.setBytes(baos.toByteArray());
                }
                else if(response.getEntity() != null)
                {
                    InputStream is = response.getEntity().getContent();
                    // Decoded with the platform default charset, and line endings are dropped as
                    // the lines are joined.
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    StringBuffer output = new StringBuffer();
                    String line;
                    while ((line = br.readLine()) != null) {
                      output.append(line);
                    }
                    responseTO.setMessage(output.toString());
                }
                
                // Status and headers are set on every path that reaches here, including a response
                // with no entity.
                responseTO.setStatusCode(response.getStatusLine().getStatusCode());
                LOGGER.info("Inside : executeGet(RequestTO request,boolean getBytes) :: StatusCode -------> "+responseTO.getStatusCode());
                LOGGER.info("Inside : executeGet(RequestTO request,boolean getBytes) :: Message -------> "+responseTO.getMessage());
                responseTO.setHeaders(populateHeaders(response.getAllHeaders()));
            } catch (IOException e) {
                WebServiceCallException wsce = new WebServiceCallException();
                LOGGER.info("Error : Inside : executeGet(RequestTO request,boolean getBytes) :: "+e);
                e.printStackTrace();
                wsce.setMessage(WebServiceConstants.EXCEPTION_WHILE_CALLING_WEB_SERVICE + e);
                wsce.setException(e);
                throw wsce;
            } finally {
                // Shuts the client down whether reading succeeded or failed.
                httpclient.getConnectionManager().shutdown();
            }
            return responseTO;
    }

    // Writes the request payload to a temp file so it can be sent as a multipart file part.
    private File persistXml(String xml) throws IOException{
        // f is assigned before the writer opens, so the catch below always has a file to delete.
        File f = null;
            // The name is the current millisecond followed by a unique number, so two calls in the
            // same millisecond get files of their own.
            f = File.createTempFile(String.valueOf(System.currentTimeMillis()), WebServiceConstants.EXTENTION_XML);
            // The try-with-resources closes the writer before the file is returned or deleted.
            try (FileWriter fw = new FileWriter(f)) {
                fw.write(xml);
            } catch (IOException | RuntimeException e) {
                // Removes the partly written file so a failed write leaves nothing behind, then
                // rethrows the same exception.
                deleteXml(f);
                throw e;
            }
        // The caller owns the returned file and must remove it with deleteXml.
        return f;
    }

    /**
     * The three setHeaders overloads share one body and differ only in the request type. A null
     * map adds no headers.
     */
    private void setHeaders(RequestTO request, HttpPost method){
        if(request.getHeaderMap() != null) {
            for (Map.Entry<String, String> entry : request.getHeaderMap().entrySet()) {
                method.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    private void setHeaders(RequestTO request, HttpGet method){
        if(request.getHeaderMap() != null) {
            for (Map.Entry<String, String> entry : request.getHeaderMap().entrySet()) {
                method.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    private void setHeaders(RequestTO request, HttpDelete method){
        if(request.getHeaderMap() != null) {
            for (Map.Entry<String, String> entry : request.getHeaderMap().entrySet()) {
                method.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    private void deleteXml(File xmlFile){
        // A null or already missing file is skipped, so calling this twice on one file is
        // harmless. The result of delete is ignored.
        if(xmlFile != null && xmlFile.exists()){
            xmlFile.delete();
        }
    }

    private static Map<String, String> populateHeaders(Header[] headers) {
        // Sized to the header count. Names that repeat keep only the last value, so two Set-Cookie
        // headers leave one entry.
        Map<String, String> headerMap = new HashMap<String, String>(headers.length);
        for(Header header : headers)
        {
            headerMap.put(header.getName(), header.getValue());
        }
        return headerMap;
    }

    public ResponseTO executeDelete(RequestTO request) throws WebServiceCallException{
        // Returns the body as text, never as bytes.
        return executeDelete(request, false);
    }

    /**
     * Follows the same flow as executeGet(request, getBytes), but sends an HTTP DELETE and logs
     * less.
     */
    public ResponseTO executeDelete(RequestTO request, boolean getBytes) throws WebServiceCallException{
        ResponseTO responseTO = null;

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpDelete method = new HttpDelete(request.getConnectionURL());
            setHeaders(request,method);

            HttpResponse response = null;

            try {
                // A failed send is wrapped and rethrown; there is nothing to clean up first.
                response = httpclient.execute(method);
            } catch (ClientProtocolException e) {
                LOGGER.severe(WebServiceConstants.EXCEPTION_GENERAL_WEB_SERVICE_CLIENT + e);
           		LOGGER.info("Error : Inside : executeDelete(RequestTO request,boolean getBytes) :: "+e);
                e.printStackTrace();
                
                WebServiceCallException wsce = new WebServiceCallException();
                wsce.setMessage(WebServiceConstants.EXCEPTION_WHILE_CALLING_WEB_SERVICE + e);
                wsce.setException(e);
                throw wsce;
            } catch (IOException e) {
                WebServiceCallException wsce = new WebServiceCallException();
                wsce.setMessage(WebServiceConstants.EXCEPTION_WHILE_CALLING_WEB_SERVICE + e);
                wsce.setException(e);
                throw wsce;
            }
            try {
                responseTO = new ResponseTO();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Same rule as in GET: bytes are returned only for a streaming entity, and any
                // other response falls back to a line-joined message. A 204 No Content answer
                // has no entity, and then nothing is read.
                if(getBytes && response.getEntity() != null && response.getEntity().isStreaming())
                {
                    response.getEntity().writeTo(baos);
                    responseTO.setBytes(baos.toByteArray());
                }
                else if(response.getEntity() != null)
                {
                    // Reads the body as text: the platform default charset is used, and lines are
                    // joined without separators.
                    InputStream is = response.getEntity().getContent();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    StringBuffer output = new StringBuffer();
                    String line;
                    while ((line = br.readLine()) != null) {
                      output.append(line);
                    }
                    responseTO.setMessage(output.toString());
                }
                // Set on each normal return, whether or not a body was read.
                responseTO.setStatusCode(response.getStatusLine().getStatusCode());
                responseTO.setHeaders(populateHeaders(response.getAllHeaders()));
            } catch (IOException e) {
                WebServiceCallException wsce = new WebServiceCallException();
                LOGGER.info("Error : Inside : executeDelete(RequestTO request,boolean getBytes) :: "+e);
                e.printStackTrace();
                wsce.setMessage(WebServiceConstants.EXCEPTION_WHILE_CALLING_WEB_SERVICE + e);
                wsce.setException(e);
                throw wsce;
            } finally {
                // Shuts the client down whether reading succeeded or failed.
                httpclient.getConnectionManager().shutdown();
            }
            return responseTO;
    }
}
