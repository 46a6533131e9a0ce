/*
 * Normalises server entries received as maps. HTML entities are decoded, and semicolon-separated
 * host and port lists are paired into from/to maps. Host names are replaced by IPv4 addresses
 * looked up in a name map. parseServerEntry drives the work, calling unescapeHtml on the raw host
 * and port text, and calling resolveHost on each host part when the entry type is not 0.
 * isSessionExpired separately checks a request map for the expired-session marker.
 */
package com.garsadex.vpn.client.service.setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ServerAddressUtil
{
    /**
     * Returns an empty string for null. Entities are replaced one after another with &amp; last,
     * so "&amp;lt;" becomes "&lt;" rather than "<".
     */
    public static String unescapeHtml(String html)
    {
        if (html == null)
        {
            return "";
        }
        html = html.replaceAll("&quot;", "\"");
        html = html.replaceAll("&quos;", "'");
        html = html.replaceAll("&lt;", "<");
        html = html.replaceAll("&gt;", ">");
        html = html.replaceAll("&amp;", "&");
        return html;
    }
    
    /**
     * 从给出的字符串中取出主机并按dnsMap解析为IP
     * @return 解析后的地址，无法得到IP时返回null
     */
    @SuppressWarnings("rawtypes")
    public static String resolveHost(String host, Map dnsNames)
    {
        // 用于被替换
        String hostOld;
        
        int index = host.indexOf("://");
        if (index != -1)
        {
            hostOld = host.substring(index + "://".length());
            int end = hostOld.indexOf(":");
            if (end != -1)
            {
                hostOld = hostOld.substring(0, end);
            }
            end = hostOld.indexOf("/");
            if (end != -1)
            {
                hostOld = hostOld.substring(0, end);
            }
        }
        else
        {
            String ip = host.split("[:/]")[0];
            if (ip.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}"))
            {
                return ip;
            }
            hostOld = ip;
        }
        
        // 域名，用\\分隔
        index = hostOld.indexOf("\\\\");
        // A name written after a double backslash is taken up to the next single backslash, so
        // \\srv\share gives "srv".
        if (index != -1)
        {
            hostOld = hostOld.substring(index + "\\\\".length());
            int end = hostOld.indexOf("\\");
            if (end != -1)
            {
                hostOld = hostOld.substring(0, end);
            }
        }
        
        String ip = null;
        // A name found in the map swaps in its mapped value. Otherwise the name itself must
        // already be an IPv4 address, and hostOld is cleared so the input comes back unchanged.
        if (dnsNames != null && dnsNames.get(hostOld) != null)
        {
            ip = dnsNames.get(hostOld).toString();
        }
        else
        {
            // 直接就是ip地址
            ip = hostOld;
            hostOld = null;
        }
        
        if (ip.matches("(([0-9]{1,3})(\\.[0-9]{1,3}){3})"))
        {
            return hostOld != null ? host.replace(hostOld, ip) : host;
        }
        return null;
        
    }
    
    // type 0 域名，直接返回server
    // type 1 域名通过dns_names字段解析，如果没找到记录删除整条记录
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Map parseServerEntry(Map serverDict, Map dnsNames)
    {
        // The map must hold svc, type (a numeric string), host and port. It is changed in place,
        // gains "ips" and "ports" lists, and is returned.
        if (serverDict == null)
        {
            return null;
        }
        String svc = serverDict.get("svc").toString().toLowerCase();
        int type = Integer.parseInt((String) serverDict.get("type"));
        String host = unescapeHtml(serverDict.get("host").toString());
        // A percent sign not followed by a digit is escaped, so "a%b" becomes "a%25b" and a
        // trailing "%" becomes "%25".
        host = host.replaceAll("%([^\\d]|$)", "%25$1");
        String[] hosts;
        if (host.trim().equals(""))
        {
            hosts = new String[0];
        }
        else
        {
            hosts = host.split(";");
        }
        ArrayList hostDict = new ArrayList();
        
        String port = unescapeHtml(serverDict.get("port").toString());
        String[] ports;
        if (port.trim().equals(""))
        {
            ports = new String[0];
        }
        else
        {
            ports = port.split(";");
        }
        ArrayList portDict = new ArrayList();
        // Remote app, shared desktop and virtual desktop entries skip pairing and get empty ips
        // and ports lists.
        if (svc.equals("REMOTEAPP".toLowerCase()) || svc.equals("SHAREDESK".toLowerCase())
            || svc.equals("VIRTUALDESK".toLowerCase()))
        {
            // 这类服务的 ips 和 ports 保持为空
        }
        else
        {
            // Hosts and ports pair by position, so hosts "h1;h2" with port "80" return null.
            if (hosts.length != ports.length)
            {
                return null;
            }
            for (int i = 0; i < hosts.length; ++i)
            {
                Map host2 = new HashMap();
                Map port2 = new HashMap();
                host = hosts[i];
                if (host.trim().equals(""))
                {
                    continue;
                }
                
                // 域名相对应
                String[] fields = host.split("~");
                // Each part may be "from~to". With no "~" the to value equals from, and a side
                // that fails to resolve drops the whole pair.
                String fileds0 = fields[0];
                if (type != 0)
                {
                    // 域名需要解析成ip,解析失败的情况返回null
                    fileds0 = resolveHost(fileds0, dnsNames);
                }
                if (fileds0 == null)
                {
                    continue;
                }
                String host_to = "";
                if (fields.length > 1)
                {
                    host_to = fields[1];
                    if (type != 0)
                    {
                        host_to = resolveHost(host_to, dnsNames);
                    }
                    if (host_to == null)
                    {
                        continue;
                    }
                }
                else
                {
                    host_to = fileds0;
                }
                
                host2.put("host_from", fileds0);
                host2.put("host_to", host_to);
                
                // Ports use the same from~to form as the host at the same index, so "8000~8010"
                // gives port_from 8000 and port_to 8010.
                fields = ports[i].split("~");
                String port_from = fields[0];
                String port_to = fields.length > 1 ? fields[1] : port_from;
                port2.put("port_from", port_from);
                port2.put("port_to", port_to);
                hostDict.add(host2);
                portDict.add(port2);
            }
            // When every host was blank or failed to resolve, the entry yields null instead of
            // empty lists.
            if (hostDict.size() <= 0)
            {
                return null;
            }
        }
        
        serverDict.put("ips", hostDict);
        serverDict.put("ports", portDict);
        return serverDict;
    }
    
    /**
     * True only when the id is "-99" and the authorization equals SystemConfiguration.flagYes. A
     * null request counts as not expired.
     */
    @SuppressWarnings("rawtypes")
    public static boolean isSessionExpired(Map request)
    {
        if (request == null)
        {
            return false;
        }
        
        String id = (String) request.get("id");
        String authori = (String) request.get("authorization");
        
        boolean isExpired = (id.equals("-99") && authori.equals(SystemConfiguration.flagYes));
        
        return isExpired;
    }
}
