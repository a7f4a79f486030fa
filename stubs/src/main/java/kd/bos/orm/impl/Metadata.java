// Stand-in for the platform: reads the entity metadata (metadata/*.entities on the classpath).
package kd.bos.orm.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * Format: {@code app NUMBER ID}; {@code entity NAME TABLE} or {@code entity NAME = OTHER} at column 0;
 * indented property lines {@code PROP KIND [TARGET]}, {@code PROP ref @OTHER} (a reference to the entity that
 * the property OTHER, declared before it, names), {@code PROP mref TABLE TARGET},
 * {@code PROP entry TABLE} (its properties indented further) and {@code linkset TC [LK]}.
 */
public class Metadata {

    private static Metadata instance;

    private final Map<String, String> apps = new LinkedHashMap<>();
    private final Map<String, MainEntityType> entities = new LinkedHashMap<>();
    private final Map<String, LinkSetElement> linkSets = new LinkedHashMap<>();
    /** Table name to the type of its rows; a collection table's rows have a parent key. */
    final Map<String, DynamicObjectType> tables = new LinkedHashMap<>();
    final Map<String, Boolean> collectionTables = new LinkedHashMap<>();

    public static synchronized Metadata get() {
        if (instance == null) {
            Metadata metadata = new Metadata();
            metadata.readAll();
            instance = metadata;
        }
        return instance;
    }

    public String appId(String appNumber) {
        return apps.get(appNumber);
    }

    public MainEntityType entity(String name) {
        MainEntityType type = entities.get(name);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + name);
        }
        return type;
    }

    public Map<String, MainEntityType> entities() {
        return entities;
    }

    public LinkSetElement linkSet(String entity) {
        return linkSets.get(entity);
    }

    public Map<String, LinkSetElement> linkSets() {
        return linkSets;
    }

    private void readAll() {
        try {
            Enumeration<URL> urls = Metadata.class.getClassLoader().getResources("metadata");
            List<String> views = new ArrayList<>();
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                        if (entry.getName().startsWith("metadata/") && entry.getName().endsWith(".entities")) {
                            read(jar.getInputStream(entry), views);
                        }
                    }
                } else {
                    File[] files = new File(url.toURI()).listFiles((dir, name) -> name.endsWith(".entities"));
                    for (File file : files) {
                        read(new java.io.FileInputStream(file), views);
                    }
                }
            }
            for (String view : views) {
                String[] names = view.split("=");
                entities.put(names[0], entity(names[1]).view(names[0]));
                if (linkSets.containsKey(names[1])) {
                    linkSets.putIfAbsent(names[0], linkSets.get(names[1]));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void read(InputStream in, List<String> views) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            List<Object[]> stack = new ArrayList<>();
            String entityName = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String text = line.trim();
                if (text.isEmpty() || text.startsWith("#")) {
                    continue;
                }
                int indent = line.indexOf(text.charAt(0));
                String[] t = text.split("\\s+");
                if (indent == 0 && "app".equals(t[0])) {
                    apps.put(t[1], t[2]);
                } else if (indent == 0 && "entity".equals(t[0])) {
                    entityName = t[1];
                    stack.clear();
                    if ("=".equals(t[2])) {
                        views.add(t[1] + "=" + t[3]);
                        continue;
                    }
                    MainEntityType type = new MainEntityType(t[1], t[2], new LinkedHashMap<>());
                    type.addProperty(new DynamicProperty("id", "long", "fid", null));
                    entities.put(t[1], type);
                    tables.putIfAbsent(t[2], type);
                    collectionTables.put(t[2], false);
                    stack.add(new Object[]{0, type});
                } else if ("linkset".equals(t[0])) {
                    LinkSetElement linkSet = new LinkSetElement(t[1]);
                    if (t.length > 2) {
                        linkSet.getItems().add(new LinkSetItemElement(t[2]));
                    }
                    linkSets.put(entityName, linkSet);
                } else {
                    while ((Integer) stack.get(stack.size() - 1)[0] >= indent) {
                        stack.remove(stack.size() - 1);
                    }
                    DynamicObjectType owner = (DynamicObjectType) stack.get(stack.size() - 1)[1];
                    String name = t[0];
                    String kind = t[1];
                    if ("ref".equals(kind)) {
                        owner.addProperty(t[2].startsWith("@") ? new DynamicProperty(name, kind, column(name), t[2])
                                : new BasedataProp(name, column(name), t[2]));
                    } else if ("entry".equals(kind) || "mref".equals(kind)) {
                        DynamicProperty property = new DynamicProperty(name, kind, "", t[2]);
                        DynamicObjectType itemType = new DynamicObjectType(name);
                        itemType.addProperty(new DynamicProperty("id", "long", "fentryid", null));
                        itemType.addProperty(new DynamicProperty("seq", "int", "fseq", null));
                        if ("mref".equals(kind)) {
                            itemType.addProperty(new BasedataProp("fbasedataid", column("fbasedataid"), t[3]));
                        }
                        property.setItemType(itemType);
                        owner.addProperty(property);
                        tables.put(t[2], itemType);
                        collectionTables.put(t[2], true);
                        stack.add(new Object[]{indent, itemType});
                    } else {
                        owner.addProperty(new DynamicProperty(name, kind, column(name), null));
                    }
                }
            }
        }
    }

    private static String column(String name) {
        return "f" + name.toLowerCase();
    }
}
