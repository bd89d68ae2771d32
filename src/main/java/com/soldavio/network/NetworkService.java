/*
 * Sets up the RoboSpice service that runs the app's Spring requests: each call to
 * createNewRestTemplate builds a fresh template with its own timeouts and converters, and the
 * service's cache manager has no persister.
 */
package com.soldavio.network;

import android.app.Application;

import com.ll.App;
import com.octo.android.robospice.SpringAndroidSpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Runs the API requests (BaseRequest) for every screen. Nothing is cached: no request has a
 * cache key.
 */
public class NetworkService extends SpringAndroidSpiceService {

    /**
     * A connection may take up to 15000 ms and each read up to 30000 ms before the request fails
     * with a timeout.
     */
    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;

    /**
     * A template that posts forms (UTF-8) and reads JSON replies with the app's Jackson 1 mapper
     * (unknown properties ignored), whatever content type the server declares.
     */
    public static RestTemplate createNewRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(CONNECT_TIMEOUT_MS);
        factory.setReadTimeout(READ_TIMEOUT_MS);

        FormHttpMessageConverter formConverter = new FormHttpMessageConverter();
        formConverter.setCharset(Charset.forName("UTF-8"));

        MappingJacksonHttpMessageConverter jsonConverter = new MappingJacksonHttpMessageConverter();
        // The app-wide mapper is used so replies parse with the same settings as the rest of the
        // app.
        jsonConverter.setObjectMapper(App.getObjectMapper());
        // Because the list ends with ALL, the JSON converter accepts a reply of any declared type.
        jsonConverter.setSupportedMediaTypes(Arrays.asList(
                MediaType.APPLICATION_JSON,
                new MediaType("text", "json"),
                MediaType.TEXT_PLAIN,
                MediaType.TEXT_HTML,
                MediaType.ALL));

        // RestTemplate tries converters in list order: the form converter writes the request's
        // MultiValueMap body, the String converter comes before JSON so a String result is read as
        // raw text, and any other result type reaches Jackson.
        List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        converters.add(formConverter);
        converters.add(new StringHttpMessageConverter(Charset.forName("UTF-8")));
        converters.add(jsonConverter);

        RestTemplate restTemplate = new RestTemplate();
        // Replacing the default request factory is what makes the timeouts above take effect.
        restTemplate.setRequestFactory(factory);
        // This replaces the default converters, so only these three are used.
        restTemplate.setMessageConverters(converters);
        return restTemplate;
    }

    @Override
    public RestTemplate createRestTemplate() {
        // RoboSpice calls this for the service, so requests run by the service get a template
        // built the same way as the one set up by hand in createNewRestTemplate.
        return createNewRestTemplate();
    }

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        // RoboSpice needs a manager, and no persister is added to this one.
        return new CacheManager();
    }
}
