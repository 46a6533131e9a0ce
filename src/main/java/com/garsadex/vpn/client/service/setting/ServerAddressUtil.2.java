package com.garsadex.vpn.client.service.setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ServerAddressUtil {
    public static String unescapeHtml(String html) {
        if (html == null) {
            return "";
        }
        return html.replaceAll("&quot;", "\"").replaceAll("&quos;", "'").replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">").replaceAll("&amp;", "&");
    }
    
    /**
     * 从给出的字符串中取出主机并按dnsMap解析为IP
     * @return 解析后的地址，无法得到IP时返回null
     */
    public static String resolveHost(String host, java.util.Map dnsMap) {
        String name = host;
        int pos = host.indexOf("://");
        if (pos != -1) {
            host = host.substring(pos + "://".length());
            pos = host.indexOf(":");
            if (pos != -1) {
                host = host.substring(0, pos);
            }
            pos = host.indexOf("/");
            if (pos != -1) {
                host = host.substring(0, pos);
            }
        } else {
            String temp = host.split("[:/]")[0];
            if (temp.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")) {
                return temp;
            }
        }
        
        pos = host.indexOf("\\\\");
        if (pos != -1) {
            host = host.substring(pos + "\\\\".length());
            pos = host.indexOf("\\");
            if (pos != -1) {
                host = host.substring(0, pos);
            }
        }
        String res = host;
        String lookup = null;
        if (dnsMap != null && dnsMap.get(host) != null) {
        	lookup = host;
        	res = dnsMap.get(host).toString();
        } else {
        	lookup = null;
        }

        if (!res.matches("(([0-9]{1,3})(\\.[0-9]{1,3}){3})")) {
        	return null;
        }
        return (null != lookup) ? name.replace(lookup, res) : name;
    }

    public static Map parseServerEntry(Map server, java.util.Map dnsMap) {
        if (server == null) {
            return null;
        }
        
        String svc = server.get("svc").toString().toLowerCase();
        int type=Integer.parseInt((String)server.get("type"));
        //替换host中的格式异常的“%”。
        String host = unescapeHtml(server.get("host").toString()).replaceAll("%([^\\d]|$)", "%25$1");
        
        String[] hostArray = null;
        if (host.trim().equals("")) {
            hostArray = new String[0];
        } else {
            hostArray = host.split(";");
        }
        ArrayList ips = new ArrayList();
        String port = unescapeHtml(server.get("port").toString());

        String[] ports = null;
        if (port.trim().equals("")) {
            ports = new String[0];
        } else {
            ports = port.split(";");
        }

        ArrayList portsList = new ArrayList();


        if (!(svc.equals("REMOTEAPP".toLowerCase())
                || svc.equals("SHAREDESK".toLowerCase())
                ||svc.equals("VIRTUALDESK".toLowerCase()))) {
            if (hostArray.length != ports.length) {
                return null;
            }

            for (int count = 0; count < hostArray.length; ++count) {
                Map hostFromTo = new HashMap();
                Map portFromTo = new HashMap();
                String hostPair = hostArray[count];
                if (hostPair.trim().equals("")) {
                    continue;
                }
                String hosts[] = hostPair.split("~");
                String hostFrom = hosts[0];
                if(type != 0) {
                    hostFrom=resolveHost(hostFrom,dnsMap);
                    if (!(hostFrom != null)) {
                        continue;
                    }
                }
                String hostTo = hostFrom;

                if (hosts.length > 1) {
                    hostTo = hosts[1];
                    if(type != 0) {
                        hostTo=resolveHost(hostTo,dnsMap);
                        if (!(hostTo != null)) {
                            continue;
                        }
                    }
                }
                hostFromTo.put("host_from", hostFrom);
                hostFromTo.put("host_to", hostTo);

                String[] portArray = ports[count].split("~");
                String portFrom = portArray[0];
                String portTo = portFrom;
                if (portArray.length > 1) {
                    portTo = portArray[1];
                }
                portFromTo.put("port_from", portFrom);
                portFromTo.put("port_to", portTo);
                ips.add(hostFromTo);
                portsList.add(portFromTo);
            }
            if (!(ips.size() > 0)) {
                return null;
            }
        }

        server.put("ips", ips);
        server.put("ports", portsList);
        return server;
    }

    public static boolean isSessionExpired(java.util.Map userInfo) {
        if (null == userInfo) {
            return false;
        }
        String code = (String) userInfo.get("id");
        String data = (String) userInfo.get("authorization");
        return code.equals("-99")
                && data.equals(SystemConfiguration.flagYes);
    }
}
