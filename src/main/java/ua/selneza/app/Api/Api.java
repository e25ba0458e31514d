/*
 * Runs one SOAP call on a background thread and hands a successful reply to a callback on the UI
 * thread. The constructor stores the operation name and its parameters. execute() then runs
 * doInBackground, which passes them to ApiService.call, and onPostExecute reads the ApiStatus flag
 * that call sets on the reply. The reply sits in the response field between those two steps, so
 * each instance serves a single request.
 */
package ua.selneza.app.Api;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.NullSoapObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import ua.selneza.app.Utils;

public class Api extends AsyncTask<String, Integer, String> {
    private SoapObject response;
    private String method;
    private final Context context;
    private ApiCallback callback;
    private final Map<String, String> params;


	// Принимаем в параметры тот самый обратный вызов onLoad
    public Api(Context context, String method, Map<String, String> params, ApiCallback requestCallback)
    {
        this.method = method;
        this.context = context;
        this.callback = requestCallback;

        // A null map becomes an empty one, so ApiService.call can still build its TreeMap and
        // sends the operation with no arguments.
        if(params == null){
            this.params = new HashMap<String, String>();
        }
        else
        {
            this.params = params;
        }
    }

    // Создаём интерфейс и метод с параметром, т.е то, что мы вернём.
    public interface ApiCallback
    {
        /**
         * Called only when the reply carried ApiStatus true and the device was reported online;
         * the SoapObject handed over still holds the added ApiStatus property after the server's
         * own ones.
         */
        public void onLoad(SoapObject response);
    }

    public static class ApiService
    {
        public final static String NAMESPACE = "http://api.press-kiosk.example/service/open3v.php";
        public final static String URL = "http://api.press-kiosk.example/service/open3v.php";

        public static SoapObject call(String operation, Map<String, String> params){
            // The action is the namespace plus a slash plus the operation, so startSession gives
            // the namespace followed by /startSession.
            final String SOAP_ACTION = NAMESPACE + "/" + operation;

            // Создание объекта для запроса
            SoapObject request = new SoapObject(NAMESPACE, operation);

            // Сортируем параметры по ключу и отбрасываем первый символ ключа (порядковый префикс)
            Map<String, String> nparams = new TreeMap<String, String>(params);
            // TreeMap orders keys as strings, and its key and value arrays line up by index; keys
            // 1session_id and 2iId go out as session_id then iId. The order follows characters, so
            // the prefix sets the position only while it is one character long.
            Object[] keys = nparams.keySet().toArray();
            Object[] vals = nparams.values().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                // substring(1) drops the ordering prefix, so every key needs at least one
                // character; an empty key throws StringIndexOutOfBoundsException.
                request.addProperty(((String) keys[i]).substring(1), (String) vals[i]);
            }

            // Создание объекта SOAP-сообщения
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            soapEnvelope.dotNet = true;

            // Устанавливаем ранее созданный запрос с параметром
            soapEnvelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.debug = true;

            // Starts empty; when the call throws IOException or XmlPullParserException it is
            // returned as is, with no ApiStatus, which onPostExecute treats as failure.
            SoapObject response = new SoapObject();
            try
            {
                // соединение с сервером и вызов веб метода:
                androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
                Object bodyIn = soapEnvelope.bodyIn;

                // A SOAP fault and an empty body both become a small object holding a message and
                // ApiStatus false, so failures share one shape.
                if(bodyIn instanceof SoapFault) {
                    SoapFault fault = (SoapFault) bodyIn;
                    response.addProperty("message", fault.getMessage());
                    response.addProperty("ApiStatus", false);
                }
                else if(bodyIn instanceof NullSoapObject)
                {
                    response.addProperty("message", "null");
                    response.addProperty("ApiStatus", false);
                }
                else
                {
                    // A normal reply is returned itself, with ApiStatus true appended after the
                    // server's properties.
                    response = (SoapObject) bodyIn;
                    response.addProperty("ApiStatus", true);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (XmlPullParserException e)
            {
                e.printStackTrace();
            }
            return response;
        }
    }

    @Override
    protected String doInBackground(String... params) {
        response = ApiService.call(method, this.params);
        // The varargs given to execute() are ignored, and onPostExecute reads the response field
        // rather than this string.
        return response.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread after doInBackground has finished, so the response field is
        // already set here.
        super.onPostExecute(result);

        // Если нет интернета то пишем вывод
        if(Utils.isOnline()) {
            // parseBoolean is true only for the text true in any case, so a missing or empty flag
            // counts as failure.
            boolean status = Boolean.parseBoolean(response.getPropertySafelyAsString("ApiStatus"));
            if(status) {
                // тут просто возвращается callback с результатом
                callback.onLoad(response);
            }
            else
            {
                // On failure the callback is not called, so whoever waits on it gets no reply at
                // all.
                Toast.makeText(context, "Произошла ошибка, попробуйте ещё раз", Toast.LENGTH_LONG).show();
            }
        }
        else {
            // When offline the reply is dropped without its status being read, and the callback is
            // not called.
            Utils.showOnlineToast();
        }
    }
}
