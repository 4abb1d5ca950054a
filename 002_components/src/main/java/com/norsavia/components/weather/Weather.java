/*
 * Fetches current conditions and a forecast from the OpenWeatherMap HTTP service for a configured
 * zip code and API key, converts them to the configured units, and publishes them as eighteen
 * design variables. A call to triggerIn drives the flow: it runs fetchCurrentWeather, then
 * fetchWeatherForecast. Each of these issues a GET and hands the body to its parse method.
 * triggerIn then copies the results into the variables by position and fires the Success output.
 * Any exception on that path instead sets every value to an error status and fires Failed. The
 * unit strings are read during parsing, so changing them through their setters affects the next
 * trigger.
 */
package com.norsavia.components.weather;

import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class Weather extends AbstractGAppBean implements IProvideLiveDisplayVariables, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds one parsed current reading; each optional field that is absent from the response stays
     * at 0.
     */
    class WeatherData {
        public float temperature;
        public float humidity;
        public float pressure;
        public float windSpeed;
        public float windDirection;
        public float windGust;
        public float cloudiness;
        public float currentVisibility;
        public float lastOneHourRain;
        public float lastThreeHourRain;
        public float lastOneHourSnow;
        public float lastThreeHourSnow;
    }

    /**
     * Holds the forecast series, each sized FORECAST_ARRAY_SIZE by parseWeatherForecast, with slot
     * i taken from entry i of the response list.
     */
    class WeatherForecast {
        public double[] temperature;
        public double[] cloudiness;
        public double[] windSpeed;
        public double[] windDirection;
        public double[] visibility;
        public double[] precipitationProbability;
    }

    /**
     * Length of every forecast array and of the status array passed along with them;
     * parseWeatherForecast writes entry i into slot i, so the response list must have at most this
     * many entries.
     */
    private static final int FORECAST_ARRAY_SIZE = 40;

    /**
     * The address of the service, to which /weather and /forecast are added. The system property
     * griffin.weather.url replaces it, e.g. with a stand-in's http://127.0.0.1:8089.
     */
    private static final String SERVICE_URL = "https://api.openweathermap.org/data/2.5";

    /**
     * Reads the property on every call, so changing it takes effect on the next fetch without
     * rebuilding the bean.
     */
    private static String getServiceUrl() {
        return System.getProperty("griffin.weather.url", SERVICE_URL);
    }

    @GriffinSecret
    private String apiKey = "";
    /**
     * Inserted as-is, together with apiKey, into the query string of both requests; isConfigured
     * requires both to be non-empty.
     */
    private String zipcode = "";

    /**
     * Matched exactly against "Farenheit" and "Celsius" in both parse methods; any other value,
     * including the empty default, leaves temperatures in Kelvin.
     */
    private String temperatureUnits = "";
    /**
     * Only "Absolute" changes anything; any other value passes the service's relative humidity
     * through unchanged.
     */
    private String humidityUnits = "";
    /**
     * Only "psi" converts; any other value passes the service's pressure through unchanged.
     */
    private String pressureUnits = "";
    /**
     * Only "miles/hour" converts, and it applies to current and forecast wind speed alike.
     */
    private String windSpeedUnits = "";
    /**
     * Checked separately from windSpeedUnits and applied only to the current gust, since the
     * forecast carries no gust series.
     */
    private String windGustUnits = "";

    /**
     * Registers one input bound by name to triggerIn and two outputs whose order matters:
     * triggerIn fires index 0 on success and index 1 on failure.
     */
    public Weather() {
        TriggerInput inPort = new TriggerInput("Get Weather Info", this, "triggerIn");
        TriggerOutput outPort = new TriggerOutput("Success");
        TriggerOutput failPort = new TriggerOutput("Failed");
        this.setTriggerInputs(new TriggerInput[] { inPort });
        this.setTriggerOutputs(new TriggerOutput[] { outPort, failPort });

        updateDesignVariables();
    }

    /**
     * The order here is a contract. triggerIn and getLiveDisplayVariableNames address these
     * variables by index, with 0 to 11 holding the scalar current values and 12 to 17 the forecast
     * arrays, so inserting or reordering entries shifts every write.
     */
    public void updateDesignVariables(){
        this.setDesignVariables(new DesignVariable[] {
            new NumberVariable(this, "Temperature", "Current Temperature", 0.0),
            new NumberVariable(this, "Humidity", "Current Humidity", 0.0),
            new NumberVariable(this, "Pressure", "Current Pressure", 0.0),
            new NumberVariable(this, "WindSpeed", "Current Wind Speed", 0.0),
            new NumberVariable(this, "WindDirection", "Current Wind Direction", 0.0),
            new NumberVariable(this, "WindGust", "Current Current Wind Gust", 0.0),
            new NumberVariable(this, "Cloudiness", "Current Cloudiness", 0.0),
            new NumberVariable(this, "Visibility", "Current Visibility", 0.0),
            new NumberVariable(this, "LastOneHourRain", "Last One Hour Rain", 0.0),
            new NumberVariable(this, "LastThreeHourRain", "Last Three Hour Rain", 0.0),
            new NumberVariable(this, "LastOneHourSnow", "Last One Hour Snow", 0.0),
            new NumberVariable(this, "LastThreeHourSnow", "Last Three Hour Snow", 0.0),
            new NumberArrayVariable(this, "TemperatureForecast", "Five day forecast", new double[FORECAST_ARRAY_SIZE]),
            new NumberArrayVariable(this, "CloudinessForecast", "Five day forecast", new double[FORECAST_ARRAY_SIZE]),
            new NumberArrayVariable(this, "WindSpeedForecast", "Five day forecast", new double[FORECAST_ARRAY_SIZE]),
            new NumberArrayVariable(this, "WindDirectionForecast", "Five day forecast", new double[FORECAST_ARRAY_SIZE]),
            new NumberArrayVariable(this, "VisibilityForecast", "Five day forecast", new double[FORECAST_ARRAY_SIZE]),
            new NumberArrayVariable(this, "PrecipitationProbabilityForecast", "Five day forecast", new double[FORECAST_ARRAY_SIZE])
        });
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getTemperatureUnits() {
        return temperatureUnits;
    }

    public void setTemperatureUnits(String temperatureUnits) {
        this.temperatureUnits = temperatureUnits;
    }

    public String getHumidityUnits() {
        return humidityUnits;
    }

    public void setHumidityUnits(String humidityUnits) {
        this.humidityUnits = humidityUnits;
    }

    public String getPressureUnits() {
        return pressureUnits;
    }

    public void setPressureUnits(String pressureUnits) {
        this.pressureUnits = pressureUnits;
    }

    public String getWindSpeedUnits() {
        return windSpeedUnits;
    }

    public void setWindSpeedUnits(String windSpeedUnits) {
        this.windSpeedUnits = windSpeedUnits;
    }

    public String getWindGustUnits() {
        return windGustUnits;
    }

    public void setWindGustUnits(String windGustUnits) {
        this.windGustUnits = windGustUnits;
    }

    /**
     * Both fetches complete before any variable is written, so a forecast failure leaves nothing
     * partly updated; the catch block then overwrites all eighteen statuses.
     */
    public void triggerIn(TriggerContext context) throws Exception {
        // initialize the mult status array
        int[] multStatus = new int[FORECAST_ARRAY_SIZE];
        for (int i = 0; i < multStatus.length; i++){
            multStatus[i] = 0;
        }

        try {
            WeatherData data = fetchCurrentWeather(this.zipcode, this.apiKey);
            WeatherForecast forecast = this.fetchWeatherForecast(this.zipcode, this.apiKey);
            ((NumberVariable)this.getDesignVariables()[0]).setDoubleValue(data.temperature, 0);
            ((NumberVariable)this.getDesignVariables()[1]).setDoubleValue(data.humidity, 0);
            ((NumberVariable)this.getDesignVariables()[2]).setDoubleValue(data.pressure, 0);
            ((NumberVariable)this.getDesignVariables()[3]).setDoubleValue(data.windSpeed, 0);
            ((NumberVariable)this.getDesignVariables()[4]).setDoubleValue(data.windDirection, 0);
            ((NumberVariable)this.getDesignVariables()[5]).setDoubleValue(data.windGust, 0);
            ((NumberVariable)this.getDesignVariables()[6]).setDoubleValue(data.cloudiness, 0);
            ((NumberVariable)this.getDesignVariables()[7]).setDoubleValue(data.currentVisibility, 0);
            ((NumberVariable)this.getDesignVariables()[8]).setDoubleValue(data.lastOneHourRain, 0);
            ((NumberVariable)this.getDesignVariables()[9]).setDoubleValue(data.lastThreeHourRain, 0);
            ((NumberVariable)this.getDesignVariables()[10]).setDoubleValue(data.lastOneHourSnow, 0);
            ((NumberVariable)this.getDesignVariables()[11]).setDoubleValue(data.lastThreeHourSnow, 0);
            ((NumberArrayVariable)this.getDesignVariables()[12]).setDoubleValue(forecast.temperature, multStatus);
            ((NumberArrayVariable)this.getDesignVariables()[13]).setDoubleValue(forecast.cloudiness, multStatus);
            ((NumberArrayVariable)this.getDesignVariables()[14]).setDoubleValue(forecast.windSpeed, multStatus);
            ((NumberArrayVariable)this.getDesignVariables()[15]).setDoubleValue(forecast.windDirection, multStatus);
            ((NumberArrayVariable)this.getDesignVariables()[16]).setDoubleValue(forecast.visibility, multStatus);
            ((NumberArrayVariable)this.getDesignVariables()[17]).setDoubleValue(forecast.precipitationProbability, multStatus);

            // Downstream handlers run only after all eighteen values are in place.
            this.getTriggerOutputs()[0].processTrigger(this, context);
        } catch (Exception ex){
            // Every exception on the success path lands here, including timeouts, non-JSON bodies,
            // absent required fields and an overlong forecast list.
            context.getLogger().error("Error fetching weather data", ex);

            // set the mult status array on error
            for (int i = 0; i < multStatus.length; i++){
                // Status 2 marks each forecast slot as failed, where the same array carried 0 on
                // success.
                multStatus[i] = 2;
            }

            // Indices 0 to 11 are the NumberVariable entries; each is set to -99999.0 with status
            // 2.
            for (int i = 0; i < 12; i++) {
                ((NumberVariable)this.getDesignVariables()[i]).setDoubleValue(-99999.0, 2);
            }

            // Only the status is replaced on the arrays, so they keep whatever values the last
            // successful trigger stored.
            for (int i = 12; i < 18; i++) {
                ((NumberArrayVariable)this.getDesignVariables()[i]).setStatus(multStatus);
            }

            // Fires the Failed output, index 1 of the outputs registered in the constructor.
            this.getTriggerOutputs()[1].processTrigger(this, context);
        }
    }

    /**
     * Builds the /weather URL, reads the whole body line by line with line breaks dropped, and
     * parses it. The finally block disconnects even when reading or parsing throws.
     */
    private WeatherData fetchCurrentWeather(String zipcode, String APIKey) throws MalformedURLException, IOException {
        StringBuilder responseContent = new StringBuilder();

        HttpURLConnection connection = null;
        try {
            URL url = new URL(getServiceUrl() + "/weather?zip=" + zipcode + "&appid=" + APIKey);
            connection = (HttpURLConnection) url.openConnection();

            // Request setup
            connection.setRequestMethod("GET");
            // Both timeouts are 5 s, so an unresponsive service fails the trigger after about that
            // long in the connect or read phase rather than blocking without limit.
            connection.setConnectTimeout(5000);// 5000 milliseconds = 5 seconds
            connection.setReadTimeout(5000);

            // Test if the response from the server is successful
            int status = connection.getResponseCode();

            // A status of 300 or more reads the error stream instead, but that body is still
            // handed to the parser. Unless it holds the expected objects, getJSONObject throws
            // there and the trigger fails.
            if (status > 299) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    responseContent.append(line);
                }
                reader.close();
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    responseContent.append(line);
                }
                reader.close();
            }

            // parse the response body
            return parseCurrentWeather(responseContent.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The objects main, wind and clouds and the keys temp, pressure, humidity, speed, deg and all
     * are required, and a missing one makes the org.json getters throw. Values pass through
     * toString and Float.parseFloat, so integer and decimal JSON numbers are both accepted.
     */
    private WeatherData parseCurrentWeather(String responseBody) {
        JSONObject info = new JSONObject(responseBody);

        WeatherData returnValue = new WeatherData();

        JSONObject main = info.getJSONObject("main");
        JSONObject wind = info.getJSONObject("wind");
        JSONObject clouds = info.getJSONObject("clouds");

        returnValue.temperature = Float.parseFloat(main.get("temp").toString());
        returnValue.pressure = Float.parseFloat(main.get("pressure").toString());
        returnValue.humidity = Float.parseFloat(main.get("humidity").toString());
        returnValue.windSpeed = Float.parseFloat(wind.get("speed").toString());
        returnValue.windDirection = Float.parseFloat(wind.get("deg").toString());
        if(wind.has("gust")) returnValue.windGust = Float.parseFloat(wind.get("gust").toString());
        returnValue.cloudiness = Float.parseFloat(clouds.get("all").toString());
        if(info.has("visibility")) returnValue.currentVisibility = Float.parseFloat(info.get("visibility").toString());

        if(info.has("rain")){
            JSONObject rain = info.getJSONObject("rain");
            if(rain.has("1h")) returnValue.lastOneHourRain = Float.parseFloat(rain.get("1h").toString());
            if(rain.has("3h")) returnValue.lastThreeHourRain = Float.parseFloat(rain.get("3h").toString());
        }

        if(info.has("snow")){
            JSONObject snow = info.getJSONObject("snow");
            if(snow.has("1h")) returnValue.lastOneHourSnow = Float.parseFloat(snow.get("1h").toString());
            if(snow.has("3h")) returnValue.lastThreeHourSnow = Float.parseFloat(snow.get("3h").toString());
        }

        // raw temperature in Kelvin, kept for the humidity conversion
        float kelvin = returnValue.temperature;

        // temperature conversion based on units
        if(this.temperatureUnits.equals("Farenheit")){
            // For example, 293.15 K becomes 20 °C in the Celsius branch and 20 × 1.8 + 32 = 68 °F
            // here.
            returnValue.temperature = (returnValue.temperature - 273.15F) * 1.8F + 32;
        } else if(this.temperatureUnits.equals("Celsius")){
            returnValue.temperature = returnValue.temperature - 273.15F;
        }

        // humidity conversion based on units
        if(this.humidityUnits.equals("Absolute")) {
            // Uses the Kelvin value saved before the temperature conversion, so the result is the
            // same whatever temperatureUnits is. For example, at 20 °C and 50 %:
            // 6.112·e^(17.67·20/263.5) ≈ 23.37, then ×50 ×2.1674 ≈ 2532.6, and /293.15 ≈ 8.64.
            float celsius = kelvin - 273.15F;
            // saturation vapor pressure scaled by relative humidity, then converted to absolute humidity
            returnValue.humidity = (float)((6.112 * Math.exp(17.67 * celsius / (celsius + 243.5))) * returnValue.humidity * 2.1674) / (celsius + 273.15F);
        }

        if(this.pressureUnits.equals("psi")){
            // For example, 1013 / 68.95 ≈ 14.69.
            returnValue.pressure = returnValue.pressure / 68.95F;
        }

        if(this.windSpeedUnits.equals("miles/hour")){
            // For example, 10 × 2.237 = 22.37.
            returnValue.windSpeed = (float)(returnValue.windSpeed * 2.237);
        }

        if(this.windGustUnits.equals("miles/hour")){
            // A missing gust stays 0 and converts to 0.
            returnValue.windGust = (float)(returnValue.windGust * 2.237);
        }

        return returnValue;
    }

    /**
     * Uses the same request setup, timeouts and error-stream handling as fetchCurrentWeather, but
     * against /forecast.
     */
    private WeatherForecast fetchWeatherForecast(String zipcode, String APIKey) throws MalformedURLException, IOException {
        StringBuilder responseContent = new StringBuilder();

        HttpURLConnection connection = null;
        try {
            URL url = new URL(getServiceUrl() + "/forecast?zip=" + zipcode + "&appid=" + APIKey);
            connection = (HttpURLConnection) url.openConnection();

            // Request setup
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);// 5000 milliseconds = 5 seconds
            connection.setReadTimeout(5000);

            // Test if the response from the server is successful
            int status = connection.getResponseCode();

            if (status > 299) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    responseContent.append(line);
                }
                reader.close();
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    responseContent.append(line);
                }
                reader.close();
            }

            // parse the response body
            return parseWeatherForecast(responseContent.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Each list entry needs main.temp, wind.speed, wind.deg and pop; clouds and visibility are
     * optional and leave 0. Slots past the end of the list stay 0.0 before conversion.
     */
    private WeatherForecast parseWeatherForecast(String responseBody) {
        WeatherForecast returnForecastValue = new WeatherForecast();
        returnForecastValue.temperature = new double[FORECAST_ARRAY_SIZE];
        returnForecastValue.cloudiness = new double[FORECAST_ARRAY_SIZE];
        returnForecastValue.windSpeed = new double[FORECAST_ARRAY_SIZE];
        returnForecastValue.windDirection = new double[FORECAST_ARRAY_SIZE];
        returnForecastValue.visibility = new double[FORECAST_ARRAY_SIZE];
        returnForecastValue.precipitationProbability = new double[FORECAST_ARRAY_SIZE];

        JSONObject info = new JSONObject(responseBody);

        JSONArray forecast = info.getJSONArray("list");
        for(int i = 0; i < forecast.length(); i++){
            JSONObject main = forecast.getJSONObject(i);
            JSONObject data = main.getJSONObject("main");
            JSONObject wind = main.getJSONObject("wind");

            returnForecastValue.temperature[i] = Double.parseDouble(data.get("temp").toString());
            if(main.has("clouds")){
                JSONObject clouds = main.getJSONObject("clouds");
                returnForecastValue.cloudiness[i] = Double.parseDouble(clouds.get("all").toString());
            }
            returnForecastValue.windSpeed[i] = Double.parseDouble(wind.get("speed").toString());
            returnForecastValue.windDirection[i] = Double.parseDouble(wind.get("deg").toString());
            if(main.has("visibility"))returnForecastValue.visibility[i] = Double.parseDouble(main.get("visibility").toString());
            returnForecastValue.precipitationProbability[i] = Double.parseDouble(main.get("pop").toString());
        }

        // Runs over all FORECAST_ARRAY_SIZE slots, not just the parsed ones, so unfilled slots are
        // converted too. For example, 0 K becomes about -273.15 in Celsius mode or about -459.67
        // in Farenheit mode.
        for(int i = 0; i < returnForecastValue.temperature.length; i++){
            // temperature conversion based on units
            if(this.temperatureUnits.equals("Farenheit")){
                returnForecastValue.temperature[i] = (returnForecastValue.temperature[i] - 273.15f) * 1.8f + 32;
            } else if(this.temperatureUnits.equals("Celsius")){
                returnForecastValue.temperature[i] = returnForecastValue.temperature[i] - 273.15f;
            }
            if(this.windSpeedUnits.equals("miles/hour")){
                returnForecastValue.windSpeed[i] = returnForecastValue.windSpeed[i] * 2.237;
            }
        }

        return returnForecastValue;
    }

    /**
     * Returns the unique names of the eighteen design variables in declaration order, relying on
     * updateDesignVariables having created at least that many.
     */
    public String[] getLiveDisplayVariableNames() {
        String[] retval = new String[18];
        for(int i = 0; i < retval.length; i++){
            retval[i] = this.getDesignVariables()[i].getUniqueName();
        }
        return retval;
    }

    /**
     * True only when both zipcode and apiKey are non-empty; the unit strings are not checked.
     */
    public boolean isConfigured() {
        return !this.zipcode.isEmpty() && !this.apiKey.isEmpty();
    }

    @Override
    public String[] getSearchKeywords() {
        // Exposes the zip code as the only search term, which stays empty until one is set.
        return new String[]{this.zipcode};
    }

}
