/*
 * Turns each workflow node that holds a web activity's JSON script into a shell curl command. For
 * each node it sets the node type first, then parses the script as a WebActivity and builds a curl
 * line from the method, URL, headers, body and basic credentials, passing every piece through
 * shellQuote. The node's script is replaced in place and the same list is returned. If parsing
 * fails, the node keeps its original script but still has its new type.
 */
package com.aliyun.migration.dw.adf.convert;

import com.alibaba.fastjson2.JSON;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.SecureString;
import com.azure.resourcemanager.datafactory.models.WebActivity;
import com.azure.resourcemanager.datafactory.models.WebActivityAuthentication;
import com.azure.resourcemanager.datafactory.models.WebActivityMethod;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WebActivityConvert extends DefaultAdfNodeConvert {

    public WebActivityConvert(TaskContext context, Workflow workflow) {
        super(context, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        // Nodes are handled one at a time; a failure on one node is caught inside the lambda and
        // does not stop the others.
        workflowNodes.forEach(node -> {
            setNodeType(node);
            String script = node.getScript();

            try {
                // The script must be the activity's JSON; a read failure raises IOException, which
                // is caught below.
                WebActivity webActivity = WebActivity.fromJson(DefaultJsonReader.fromString(script, new JsonOptions()));
                WebActivityAuthentication authentication = webActivity.authentication();
                Map<String, Object> headers = webActivity.headers();
                WebActivityMethod method = webActivity.method();
                String url = webActivity.url().toString();

                // Method and URL are each single-quoted, so a GET to the URL "a b" becomes: curl
                // -X 'GET' 'a b'.
                StringBuilder curlCommand = new StringBuilder("curl -X " + shellQuote(method.toString()) + " " + shellQuote(url));

                if (headers != null) {
                    for (Map.Entry<String, Object> header : headers.entrySet()) {
                        // Each header becomes one -H option of the form 'Name: value'; the value
                        // goes through string concatenation, so a null value is written as the
                        // text null.
                        curlCommand.append(" -H ").append(shellQuote(header.getKey() + ": " + header.getValue()));
                    }
                }

                // The request body is sent as given: a text body as is, any other body as JSON.
                if (webActivity.body() != null) {
                    String body = webActivity.body() instanceof String text ? text : JSON.toJSONString(webActivity.body());
                    curlCommand.append(" --data-raw ").append(shellQuote(body));
                }

                // The --user option is added only when both username and password are present. If
                // either is missing, no credentials are sent. A SecureString password gives its
                // value.
                if (authentication != null && Objects.nonNull(authentication.username()) && Objects.nonNull(authentication.password())) {
                    String username = authentication.username().toString();
                    String password = authentication.password() instanceof SecureString secureString
                        ? secureString.value() : authentication.password().toString();
                    // The credentials are joined as username:password and quoted as one argument,
                    // so a colon or quote in the password stays inside it.
                    String auth = username + ":" + password;

                    curlCommand.append(" --user ").append(shellQuote(auth));
                }

                // The generated curl command replaces the JSON script.
                node.setScript(curlCommand.toString());

                // Makes sure the node ends up with a non-null custom properties map; nothing is
                // added to it here.
                Map<String, Object> customProperties = node.getCustomProperties();
                if (customProperties == null) {
                    customProperties = new HashMap<>();
                    node.setCustomProperties(customProperties);
                }
            } catch (IOException e) {
                // On failure the unparsed script is logged and left on the node.
                log.error("get AppendVariableActivity content from json {}", script);
            }
        });
        return workflowNodes;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so O'Neil becomes 'O'\''Neil'; a null value becomes 'null' through
     * String.valueOf.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        // Every node this converter touches is typed as a shell node, which matches the curl
        // script it writes.
        return DataWorksNodeTypeUtils.CustomCodeProgramType.DIDE_SHELL.getName();
    }
}
