/*
 * Stand-in for the kd.bos host platform (see README). The platform is a whole host program that no
 * registry serves; this folder (stubs/) holds a plain stand-in of the classes the plug-ins call,
 * and this class is its start. It fills the in-memory store with the preset data and an optional
 * data file (JSON: entity -> records), opens a form by id (pk and custom parameters optional), and
 * reads typed user actions (listed in the README) from standard input; the view prints every
 * action it is asked for.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Host {

    private static BaseView view;

    private Host() {
    }

    /** Arguments: [data.json] [FORM [PK|-] [KEY=VALUE...]]. */
    public static void main(String[] args) throws IOException {
        boolean hasData = args.length > 0 && args[0].endsWith(".json");
        load(hasData ? new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8) : null);
        String[] form = Arrays.copyOfRange(args, hasData ? 1 : 0, args.length);
        if (form.length > 0) {
            exec("open " + String.join(" ", form));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !"quit".equals(line.trim()); line = in.readLine()) {
            exec(line);
        }
    }

    /** Empties the store and fills it with the preset data, then with the given data (JSON: entity -> records). */
    public static void load(String json) throws IOException {
        BusinessDataServiceHelper.clear();
        try (InputStream preset = Host.class.getClassLoader().getResourceAsStream("preset_data.json")) {
            fill(new String(preset.readAllBytes(), StandardCharsets.UTF_8));
        }
        if (json != null) {
            fill(json);
        }
    }

    private static void fill(String json) {
        JSONObject data = JSON.parseObject(json);
        for (String entity : data.keySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            data.getJSONArray(entity).forEach(record -> BusinessDataServiceHelper.store(record(type, (JSONObject) record)));
        }
    }

    private static DynamicObject record(MainEntityType type, JSONObject json) {
        DynamicObject record = new DynamicObject(type);
        for (String key : json.keySet()) {
            MainEntityType entry = type.getEntry(key);
            if (entry == null) {
                record.set(key, json.get(key));
            } else {
                json.getJSONArray(key).forEach(row -> record.getDynamicObjectCollection(key).add(record(entry, (JSONObject) row)));
            }
        }
        return record;
    }

    /**
     * Runs one typed action on the open form and gives that form, or null once it has closed or an
     * open has failed; any other error is printed and the form stays open.
     */
    public static BaseView exec(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String action = words[0];
        try {
            if (action.isEmpty()) {
                return view;
            }
            if ("open".equals(action)) {
                String[] args = line.trim().split("\\s+");
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(args[1]);
                parameter.setAppId("aicc");
                for (int i = 3; i < args.length; i++) {
                    String[] param = args[i].split("=", 2);
                    parameter.setCustomParam(param[0], param[1]);
                }
                view = null;
                view = BaseView.open(parameter, args.length < 3 || "-".equals(args[2]) ? null : args[2], System.out);
                return view;
            }
            if (view == null) {
                System.out.println("no form is open: open FORM [PK|-] [KEY=VALUE...]");
                return null;
            }
            String arg = words.length > 1 ? words[1] : "";
            switch (action) {
                case "set":
                    String value = words.length > 2 && !"null".equals(words[2]) ? words[2] : null;
                    String[] field = arg.split(":");
                    if (field.length > 1) {
                        view.getModel().setValue(field[0], value, Integer.parseInt(field[1]));
                    } else {
                        view.getModel().setValue(field[0], value);
                    }
                    break;
                case "click":
                    view.click(arg);
                    break;
                case "op":
                    view.invokeOperation(arg);
                    break;
                case "select":
                    view.select(Arrays.stream(line.trim().split("\\s+")).skip(1).mapToInt(Integer::parseInt).toArray());
                    break;
                case "f7":
                    view.f7(arg);
                    break;
                case "answer":
                    view.answer(arg.startsWith("y"));
                    break;
                case "close":
                    view.close();
                    break;
                case "show":
                    view.show();
                    break;
                default:
                    System.out.println("unknown action " + action + ": open, set, click, op, select, f7, answer, close, show, quit");
            }
            if (view.isClosed()) {
                view = null;
            }
        } catch (RuntimeException e) {
            String message = "error: " + (e instanceof KDBizException ? e.getMessage() : e);
            if (view == null) {
                System.out.println(message);
            } else {
                view.print(message);
            }
        }
        return view;
    }
}
