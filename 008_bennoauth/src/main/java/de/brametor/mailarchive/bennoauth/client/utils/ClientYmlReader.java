package de.brametor.mailarchive.bennoauth.client.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import de.brametor.mailarchive.bennoauth.client.Client;
import de.brametor.mailarchive.bennoauth.common.utils.YmlReader;
import de.brametor.mailarchive.bennoauth.exception.ClientNotFoundException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This class reads the yml files of the client directory and maps each to a client object
 */
@Component
public class ClientYmlReader implements YmlReader {

    @Value("${benno.clients.path}")
    private String clientYaml;

    private static final String SUFFIX_PATTERN = "yml";
    private final ObjectMapper mapper;

    public ClientYmlReader() {
        // The YAML factory lets readValue parse .yml files through the same Jackson mapping as
        // JSON.
        this.mapper = new ObjectMapper(new YAMLFactory());
        mapper.findAndRegisterModules();
        mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        mapper.enable(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES);
        mapper.enable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES);
        mapper.disable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
    }

    /**
     * read all yml files in the client directory and map each to a client object,
     * keyed by its lower case client id
     *
     * @return Map with a name for each client and the mapped client object
     * @throws IOException when a yml file cannot be read
     */
    @Override
    public Map<String, Object> readYmlFile() throws IOException {
        Map<String, Object> bennoClients = new HashMap<>();
        Path clientYmlDirPath = Paths.get(clientYaml);
        // A missing directory, or one holding no yml files, throws ClientNotFoundException. If
        // every file fails to map, the result is an empty map.
        if (Files.exists(clientYmlDirPath)) {
            List<Path> paths = getYmlFilesFromClientDir(clientYmlDirPath);
            if (!paths.isEmpty()) {
                for (Path file : paths) {
                    Client client = getClientFromYmlFile(file.toFile());
                    // Client ids are compared ignoring case. On a duplicate the first file in walk
                    // order wins and later ones are skipped.
                    if (client != null && !bennoClients.containsKey(client.getClientId().toLowerCase())) {
                        bennoClients.put(client.getClientId().toLowerCase(), client);
                    }
                }
                return bennoClients;
            } throw new ClientNotFoundException("No yml files found in client Directory " + clientYaml);
        } throw new ClientNotFoundException("Client Directory " + clientYaml + " was not found");
    }

    private List<Path> getYmlFilesFromClientDir(Path path) throws IOException {
        // Files.walk descends into subdirectories. Try-with-resources closes the directory
        // handles.
        try (Stream<Path> walk = Files.walk(path)) {
            // Matches any path ending in "yml", so ".yaml" files are not picked up.
            return walk.filter(file -> file.toString().endsWith(SUFFIX_PATTERN)).collect(Collectors.toList());
        }
    }

    private Client getClientFromYmlFile(File ymlFile) throws IOException {
        return mapper.readValue(ymlFile, Client.class);
    }

}
