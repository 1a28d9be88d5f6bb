package com.valbetro.voice.common;

import com.valbetro.util.ComUtil;

/**
 * Getters return the trimmed value, or "" for null; getKind is the exception and returns kind as
 * stored. As a flow action (FlowConfig): kind is invoke/transfer/rcvdtmf, type its target
 * (flow, func, oper, skill, dtmfid...), value the flow id, function or number, code the action
 * id, name the input key and phone the comment; flowId is the flow that holds it, and the other
 * flow ids say where the call goes after it.
 */
public class RouteEntry {
    private String kind    = null;
    private String code    = null;
    private String name    = null;
    private String value   = null;
    private String type    = null;
    private String status  = null;
    private String remark  = null;
    private String route   = null;
    private String  phone  = null;
    String summary=null ;
    String flowId = null;
    String successFlowId = null;
    String failFlowId = null;
    String busyFlowId = null;
    String noAnswerFlowId = null;
    public RouteEntry() {

    }
    public String toString(){
            return summary ;
    }

    public RouteEntry( String kind, String code, String name, String value,
                      String type,String status, String remark,String phone ) {
          this.kind    = kind;
          setCode( code );
          setName(name);
          setValue(value);
          setType(type);
          setStatus(status);
          setRemark(remark);
          setRoute("");
          this.phone = phone;
          // The summary is fixed here, so later setter calls do not change toString. After the
          // no-arg constructor, toString returns null. route is always "" at this point.
          summary=kind+":"+code+":"+route+":"+name+":"+value+":"+type ;
    }

    public void setCode( String code ) {
		this.code = code;
	}
	public void setRoute( String route ) {
		this.route = route;
	}
	public void setName( String name ) {
		this.name = name;
	}
	public void setValue( String value ) {
		this.value = value;
	}
	public void setType( String type ) {
		this.type = type;
	}
	public void setStatus( String status ) {
		this.status = status;
	}
	public void setRemark(String remark){
			 this.remark=remark ;
	}

	public String getCode() {
		return code==null?"":code.trim();
	}
	public String getRoute() {
		return route==null?"":route.trim();
	}
	public String getName(){
			return name==null?"":name.trim();
	}
  public String getValue(){
			return value==null?"":value.trim();
	}
	public String getType(){
			return type==null?"":type.trim();
	}
	public String getStatus(){
			return status==null?"":status.trim();
    }
    public String getKind(){
			return kind;
	}
  public String getRemark(){
		return remark==null?"":remark.trim();
  }
  public String getRemarkText(){
	  return remark==null?"":remark.trim();
	}
  public String getStatusText(){
  	return status==null?"":status.trim();
  }
  public String getPhone(){
   	return phone==null?"":phone.trim();
   }
  /**
   * Returns -1 when phone fails ComUtil.isNumberStrict. Unlike getPhone, it parses the untrimmed
   * value.
   */
  public int getPhoneInt(){
    if(ComUtil.isNumberStrict(phone)){
      return Integer.valueOf(phone).intValue();
    } else{
      return -1;
    }
   }
  public String getFlowId(){
    return flowId==null?"":flowId.trim();
  }
  public String getSuccessFlowId(){
    return successFlowId==null?"":successFlowId.trim();
  }
  public String getFailFlowId(){
    return failFlowId==null?"":failFlowId.trim();
  }
  public String getBusyFlowId(){
    return busyFlowId==null?"":busyFlowId.trim();
  }
  public String getNoAnswerFlowId(){
    return noAnswerFlowId==null?"":noAnswerFlowId.trim();
  }
}
