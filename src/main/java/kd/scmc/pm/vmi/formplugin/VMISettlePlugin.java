/*
 * Drives a manual VMI settlement form. The user sets query conditions (inventory org, purchase
 * org, supplier, business date range, source bill types), and the query loads open pm_transferbill
 * entries into the billentry grid with their remaining quantities. Quantity, price and tax edits
 * are recalculated through propertyChanged. The gainprice operation fills prices from the scmc
 * QuoteService. Settlement runs in two steps: beforeDoOperation checks the selected rows against
 * the database, and afterDoOperation calls VMISettleService only once the operation has succeeded.
 * Query and settlement conditions are read from the form model each time, so nothing is cached
 * between calls.
 */
package kd.scmc.pm.vmi.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.enums.UnitConvertDirEnum;
import kd.scmc.pm.utils.DateUtil;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;
import kd.sdk.scmc.pm.extpoint.IVMISettleCasePlugin;

/**
 * Registers itself as the F7 listener on its own filter fields, so beforeF7Select can narrow each
 * lookup by field name.
 */
public class VMISettlePlugin extends AbstractFormPlugin implements BeforeF7SelectListener
{
	/**
	 * Operation keys that both beforeDoOperation (checks) and afterDoOperation (execution) switch
	 * on.
	 */
	private static final String		OP_QUERY			= "query"			;
	private static final String		OP_SETTLEMENT		= "settlement"		;
	private static final String		OP_GAINPRICE		= "gainprice"		;
	
	/**
	 * Separator used when several messages are joined into one text, such as required-field errors
	 * or settle failures.
	 */
	private static final String		LINE_BREAK			= "\r\n"			;
	
	private static final Log 		log = LogFactory.getLog(VMISettlePlugin.class);
	
	/**
	 * Property of the settlement currency that calAmount reads as the amount precision.
	 */
	private final String	CUR_AMTPRECISION	= "amtprecision"	;
	private final String	SETTLEPARAM_BOTPID	= "botp"			;
	
	/**
	 * Used as the "empty" value in the required-field check and when a tax code is cleared.
	 */
	private final BigDecimal ZERO = BigDecimal.ZERO;
	
	@Override
	public void registerListener( EventObject e )
	{
		super.registerListener( e );
		
		// Each listener is added only if the control exists on the form. recorg is registered too,
		// but beforeF7Select has no case for it, so its lookup gets no extra filter.
		BasedataEdit purOrg = this.getControl( "purorg" );
		if(purOrg != null){
			purOrg.addBeforeF7SelectListener( this );
		}
		BasedataEdit recorg = this.getControl( "recorg" );
		if(recorg != null){
			recorg.addBeforeF7SelectListener( this );
		}
		BasedataEdit taxrateId = this.getControl( "taxrateid" );
		if (taxrateId != null) {
			taxrateId.addBeforeF7SelectListener( this );
		}
		BasedataEdit supplier = this.getControl( "supplier" );
		if (supplier != null) {
			supplier.addBeforeF7SelectListener( this );
		}

		BasedataEdit srcEntityNo = this.getControl( "srcentityno" );
		if (srcEntityNo != null) {
			srcEntityNo.addBeforeF7SelectListener( this );
		}
		
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) 
	{
		String fieldKey = e.getProperty( ).getName( );
		String formId = this.getView( ).getEntityId( );
		// The cast assumes every registered field opens a list-type F7.
		ListShowParameter showParameter = ( ListShowParameter ) e.getFormShowParameter( );
		
		switch (fieldKey) {
		case "purorg":
			// Limits purchase orgs to those the user is permitted for under org type "02". With no
			// permitted org, the helper returns a filter matching only id 0.
			QFilter hasPerPurOrgF7Qfilter = getHasPerOrgF7Qfilter(formId, "02");
			showParameter.getListFilterParameter( ).getQFilters( ).add( hasPerPurOrgF7Qfilter );
			break;
		case "taxrateid":
			// only tax rates valid on the settle date
			Date settleDate = (Date) getModel().getValue("settledate");
			// A rate must already be active on the settle date and either never expire or expire
			// strictly after it. A rate whose expdate equals the settle date is therefore
			// excluded.
			QFilter q1 = new QFilter("activedate", "<=", settleDate);
			QFilter q2 = new QFilter("expdate", ">", settleDate);
			q2 = QFilter.isNull("expdate").or(q2);
			showParameter.getListFilterParameter().getQFilters().add(q1.and(q2));
			break;
		case "supplier":
			// A supplier can be picked only after an inventory org is chosen. The lookup is
			// cancelled with a tip otherwise, and propertyChanged clears the supplier whenever
			// recorg changes.
			DynamicObject invOrg = ( DynamicObject ) this.getModel( ).getValue( "recorg" );
			if (invOrg == null) {
				this.getView()
						.showTipNotification( ResManager.loadKDString( "请选择库存组织。", "VMISettlePlugin_0", "scmc-pm-vmi" ) );
				e.setCancel( true );
				return;
			}
			// Suppliers shown are those with status "C", enable "1" and enablevmi "1".
			QFilter status = new QFilter("status", "=", "C");
			QFilter enable = new QFilter("enable", "=", "1");
			QFilter enableVmi = new QFilter("enablevmi", "=", "1");
			showParameter.getListFilterParameter().getQFilters().add(status.and(enable).and(enableVmi));
			break;
		case "srcentityno":
			// only source bills configured in an enabled, audited VMI settle model
			QFilter q4 = new QFilter("enable", "=", "1");
			QFilter q3 = new QFilter("status", "=", "C");
			// If no settle model matches, the method returns without adding a filter, so every
			// source bill type stays selectable.
			Map<Object, DynamicObject> settleModels = BusinessDataServiceHelper.loadFromCache("pm_vmisettlemodel", "vmisettlesrcbill", new QFilter[]{q4,q3});
			if (settleModels == null || settleModels.isEmpty()) {
				return;
			}
			List<Object> list = new ArrayList<>(settleModels.size());

			// Collects the source bill of each model. Duplicates are harmless because they only
			// repeat values in the IN list.
			settleModels.values().forEach(settleModel -> {
				list.add(((DynamicObject) settleModel.get("vmisettlesrcbill")).getPkValue());
			});
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",list));
			break;
		default:
			break;
		}
	}
	
	@Override
	public void beforeBindData( EventObject e )
	{
		super.beforeBindData( e );
		IDataModel model = this.getModel( );
		// Both business dates default to now, so getQFilter has a complete date range without user
		// input.
		model.setValue("start_bizdate", new Date());
		model.setValue("end_bizdate", new Date());
		String formId = this.getView( ).getEntityId( );
		String appId = this.getView( ).getFormShowParameter( ).getAppId( );
		long currentUserId = UserServiceHelper.getCurrentUserId( );
		
		long currentOrgId = RequestContext.get( ).getOrgId( );
		Long queryRecOrg = null;
		Long queryPurOrg = null;
		// Looks up the user's permitted orgs of type "05" for this app and form, with the given
		// permission item id.
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(currentUserId, "05", appId, formId, "47150e89000000ac");
		// Without all-org permission, the current org is preset only if it is in the permitted
		// list. With all-org permission, it is preset only if it is a business unit of type "05".
		// Otherwise recorg stays empty.
		if ( !allPermOrgs.hasAllOrgPerm( ) )
		{
			List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs( );
			if ( hasPermOrgs != null && !hasPermOrgs.isEmpty( ) && hasPermOrgs.contains( currentOrgId ) ) 
			{
				queryRecOrg = currentOrgId;
			}
		}
		else
		{
			Boolean isInvOrg = OrgViewServiceHelper.isBizUnit( "05", currentOrgId); 
			if ( isInvOrg != null && isInvOrg )
			{
				queryRecOrg = currentOrgId;
			} 
		}
		
		// Purchase orgs the user is permitted for. Their list order decides which one is preset
		// below.
		List<Long> hasPermissionPurOrg = OrgHelper.getHasPermissionOrg( formId, "02" );
		if ( queryRecOrg != null && !queryRecOrg.equals( 0L ) ) 
		{
			// first permitted purchase org that supplies the inventory org
			List<Long> purOrgs = OrgUnitServiceHelper.getFromOrgs( "05", queryRecOrg, "02", false );
			
			for ( Long purOrgFrom : hasPermissionPurOrg )
			{
				if ( purOrgs.contains( purOrgFrom ) ) 
				{
					queryPurOrg  = purOrgFrom;
					break;
				}
			}
		}
		
		// Null clears the field, so a user without a matching org starts with both fields empty.
		model.setValue( "recorg", queryRecOrg );
		model.setValue( "purorg", queryPurOrg );
	}
	
	@Override
	public void beforeDoOperation( BeforeDoOperationEventArgs e ) 
	{
		super.beforeDoOperation( e );
		String key = (( AbstractOperate ) e.getSource( ) ).getOperateKey( );
		switch ( key )
		{
			case OP_QUERY: 
			{
				// Null means getQFilter rejected the conditions and already showed a tip, so the
				// operation is simply cancelled.
				DataSet billInfo = this.queryTransferBillInfo();
				try {					
					if (billInfo == null) {
						e.setCancel(true);
					} else {
						// Counts entry ids on a copy of the DataSet; the original is closed in the
						// finally block either way.
						int dbEntryCount = billInfo.copy().count("billentryid", false);
						int queryCountFromSysParam = this.getQueryCountFromSysParam();
						// Example: limit 1000, 1500 matching entries. The operation is cancelled,
						// so afterDoOperation does not load; the confirm then loads the first 1000
						// in confirmCallBack. Within the limit the operation goes on, and
						// afterDoOperation runs the query again and loads every row.
						if(dbEntryCount > queryCountFromSysParam){
							e.setCancel(true);
							ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("queryTransferBillInfo",this);
							this.getView().showConfirm(String.format(ResManager.loadKDString("查询结果数据量超过%1$s条，是否继续查询？", "VMISettlePlugin_26", "scmc-pm-vmi"), queryCountFromSysParam), MessageBoxOptions.OKCancel, confirmCallBacks);
						}
					}
				}finally{
					if(billInfo !=null){
						billInfo.close();
					}
				}
				break;
			}
			case OP_SETTLEMENT:
			{
				// Settlement works only on the rows selected in the grid; the same selection is
				// read again in afterDoOperation.
				EntryGrid entry = this.getControl( "billentry" );
				int[] rows = entry.getSelectRows( );
				if ( rows == null || rows.length < 1 ) 
				{
					this.getView( ).showTipNotification( ResManager.loadKDString( "请选择待结算记录。", "VMISettlePlugin_30", "scmc-pm-vmi" ) );
					e.setCancel( true );
					return;
				}
				
				// Each message covers one row. They are joined with a line break before each and
				// shown in one message box.
				List<String> errorInfo = this.checkMustInput();
				StringBuilder allMessage = new StringBuilder();
				if(errorInfo != null && errorInfo.size() > 0){
					for (String s : errorInfo) {
						allMessage.append(LINE_BREAK).append(s);
					}
					e.setCancel(true);
					this.getView().showMessage(String.valueOf(allMessage), "", MessageTypes.Commit);
					return;
				}
				
				Date settleDateHead = (Date)this.getModel().getValue("settledate");
				if(settleDateHead == null){
					this.getView().showTipNotification( ResManager.loadKDString( "请填写结算日期。", "VMISettlePlugin_22", "scmc-pm-vmi" ) );
					e.setCancel( true );
					return;
				}
				// Finds the latest bookdate among selected rows, starting from the first row. If
				// the first row has no bookdate, maxBookDate stays null and the date check below
				// is skipped.
				Date maxBookDate = (Date)this.getModel().getValue("bookdate",rows[0]);
				for (int i = 0; i < rows.length; i++) {
					int rowIndex = rows[i];
					Date bookdate = (Date)this.getModel().getValue( "bookdate", rowIndex );
					if(maxBookDate != null && maxBookDate.before(bookdate)){
						maxBookDate = bookdate;
					}
				}
				// A settle date equal to the latest bookdate passes; only an earlier one is
				// rejected.
				if(settleDateHead != null && maxBookDate != null && settleDateHead.before(maxBookDate)){
					this.getView().showTipNotification( ResManager.loadKDString( "录入的“结算日期”小于待结算记录中记账日期的最大值，结算失败，请修改结算日期。", "VMISettlePlugin_23", "scmc-pm-vmi" ) );
					e.setCancel( true );
					return;
				}
				
				IDataModel model = this.getModel( );
				boolean hasDirtyData = false;
				boolean excessCheck = false;
				// Screen values keyed by transfer-bill entry id, compared with the database below.
				// The row map stores 1-based row numbers for messages.
				Map<Long, BigDecimal> modelJoinBaseQtyMap = new HashMap<>(16);
				Map<Long, BigDecimal> modelQtyMap = new HashMap<>(16);
				Map<Long, Integer> modelRowIndexMap = new HashMap<>(16);
				for ( int i = 0; i < rows.length; i++ ) 
				{
					int rowIndex = rows[i];
					BigDecimal joinBaseQty = (BigDecimal)model.getValue( "joinbaseqty", rowIndex );
					BigDecimal qty = (BigDecimal)model.getValue( "qty", rowIndex );
					Long entryID = (Long)model.getValue( "billentryid", rowIndex );
					modelJoinBaseQtyMap.put( entryID, joinBaseQty );
					modelQtyMap.put( entryID, qty );
					modelRowIndexMap.put(entryID, rowIndex+1);
				}
				List<Integer> rowIndexes = new ArrayList<>();
				// compare the rows on screen with the current state in the database
				QFilter filter = new QFilter( "billentry.id", "in", modelJoinBaseQtyMap.keySet( ) );
				DataSet dataSet = QueryServiceHelper.queryDataSet( this.getClass( ).getName( ),
						"pm_transferbill", "billentry.id,billentry.joinbaseqty,billentry.joinqty,billentry.qty", new QFilter[ ] { filter }, null );
				try {
					for ( Row row : dataSet )
					{
						Long entryID = row.getLong( "billentry.id" ); 
						BigDecimal dbJoinBaseQty = row.getBigDecimal( "billentry.joinbaseqty" );
						BigDecimal dbJoinQty = row.getBigDecimal( "billentry.joinqty" ) == null ? BigDecimal.ZERO : row.getBigDecimal( "billentry.joinqty" );
						BigDecimal dbQty = row.getBigDecimal( "billentry.qty" ) == null ? BigDecimal.ZERO : row.getBigDecimal( "billentry.qty" );
						BigDecimal modelBaseQty = modelJoinBaseQtyMap.get( entryID );
						// A different joinbaseqty means the entry was settled or changed after the
						// query. Checking stops at the first such entry and the whole settlement
						// is refused.
						if(modelBaseQty != null && dbJoinBaseQty != null && modelBaseQty.compareTo(dbJoinBaseQty) != 0){
							hasDirtyData = true;
							break;
						}
						
						// settle quantity must stay within the remaining quantity and keep its sign
						BigDecimal remainQty = dbQty.subtract(dbJoinQty);
						BigDecimal modelQty = modelQtyMap.get(entryID);
						if((dbQty.compareTo(BigDecimal.ZERO) >= 0 && (remainQty.compareTo(modelQty) < 0 || modelQty.compareTo(BigDecimal.ZERO) < 0)) ||
								(dbQty.compareTo(BigDecimal.ZERO) < 0 && (remainQty.compareTo(modelQty) > 0 || modelQty.compareTo(BigDecimal.ZERO) > 0))){
							rowIndexes.add(modelRowIndexMap.get(entryID));
							excessCheck = true;
						}
					}
				}finally{
					if (dataSet != null){
						dataSet.close();
					}
				}
				
				
				// Changed data is reported before excess quantities, since a re-query resets the
				// quantities anyway.
				if ( hasDirtyData ) 
				{
					this.getView( ).showTipNotification( ResManager.loadKDString( "所结算的数据已经变化，请重新查询后进行结算。", "VMISettlePlugin_3", "scmc-pm-vmi" ) );
					e.setCancel( true );
					return;
				}
				
				if(excessCheck){
					// The row numbers are inserted as a list text, for example "[2, 5]".
					this.getView().showTipNotification( String.format( ResManager.loadKDString( "待结算记录第%1$s行本次结算数量不允许超出（应结算数量-已结算入库数量），请检查后再进行结算。", "VMISettlePlugin_4", "scmc-pm-vmi" ),rowIndexes) );
					e.setCancel( true );
					return;
				}
				break;
			}
			case OP_GAINPRICE:
			{
				int[] selectRows = (( EntryGrid ) this.getControl( "billentry" )).getSelectRows( );
				if(selectRows == null || selectRows.length < 1){
					this.getView().showTipNotification(ResManager.loadKDString( "请选择需要取价的分录行。", "VMISettlePlugin_5", "scmc-pm-vmi" ));
					e.setCancel( true );
					return;
				}
			
				// The purchase org is taken from the first selected row only and used to price
				// every selected row.
				DynamicObject entryPurOrg = (DynamicObject) this.getModel().getValue("entrypurorg", selectRows[0]);
				if(entryPurOrg == null || entryPurOrg.getPkValue() == null){
					this.getView().showTipNotification( ResManager.loadKDString( "请填写结算信息中的采购组织。", "VMISettlePlugin_6", "scmc-pm-vmi" ) );
					e.setCancel( true );
					return;
				}
				
				Date settleDate = (Date) this.getModel().getValue( "settledate" );
				if ( settleDate == null ) 
				{
					this.getView( ).showTipNotification( ResManager.loadKDString( "请填写结算信息中的结算日期。", "VMISettlePlugin_7", "scmc-pm-vmi" ) );
					e.setCancel( true );
					return;
				}
				
				// Failures are reported inside gainPrice. A null result leaves the rows unchanged
				// without cancelling the operation.
				Map<Integer, Map<String, Object>> result = gainPrice( selectRows, entryPurOrg );
				
				if(result == null || result.isEmpty( ) )
				{
					return;
				}
				this.setPriceToEntry( result );
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		// Only the query-limit confirm is handled here, and only the Yes answer loads data.
		if ("queryTransferBillInfo".equals(callBackId)) {
			if (e.getResult() == MessageBoxResult.Yes) {
				QFilter[] filter = this.getQFilter();
				if (filter != null) {
					Map<String, String> fieldMap = this.getFieldMap();
					String mapperFields = this.mapperFields(fieldMap);
					// load at most the configured number of rows
					DataSet billInfo = QueryServiceHelper.queryDataSet( this.getClass( ).getName( ),
							"pm_transferbill", mapperFields, getQFilter(), "biztime", getQueryCountFromSysParam() );
					try {					
						this.fillEntry(billInfo, fieldMap);
					}finally {
						if (billInfo != null) {
							billInfo.close();
						}
					}
				}
			}
		}
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		switch (operateKey) {
		// After a successful query, the data is queried again and written to the grid; a cancelled
		// query never reaches this point.
		case OP_QUERY:
			if (!operationResult.isSuccess()) {
				return;
			}
			
			DataSet billInfo = this.queryTransferBillInfo();
			try{
				if (billInfo != null) {
					Map<String, String> fieldMap = this.getFieldMap();
					fillEntry(billInfo, fieldMap);
				}
			}finally {
				if (billInfo != null) {
					billInfo.close();
				}
			}
			break;
		case OP_SETTLEMENT:
			if (!operationResult.isSuccess()) {
				return;
			}
			EntryGrid entry = this.getControl( "billentry" );
			int[] selectRows = entry.getSelectRows( );
			// The grid is cleared after settle returns, whether settlement succeeded or failed, so
			// the user must query again.
			this.settle( selectRows );
			this.getModel().deleteEntryData("billentry");
			break;
		default:
			break;
		}
	}
	@Override
	public void propertyChanged( PropertyChangedArgs e )
	{
		super.propertyChanged( e );
		String fieldName = e.getProperty( ).getName( );
		ChangeData[] changeSet = e.getChangeSet( );
		// Skips changes that do not alter the value. These are both null, equal objects, base data
		// with the same primary key, and numerically equal decimals; for example 1.0 and 1.00 are
		// not equal by equals but compare as 0.
		for (int i = 0; i < changeSet.length; i++) {
			ChangeData changeData = changeSet[i];
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			int rowIndex = changeData.getRowIndex();
			if (newValue == null && oldValue == null) {
				continue;
			}
			if (newValue != null && newValue.equals(oldValue)) {
				continue;
			}
			if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
				Object oldPK = ((DynamicObject) oldValue).getPkValue();
				Object newPK = ((DynamicObject) newValue).getPkValue();
				if (oldPK.equals(newPK)) {
					continue;
				}
			}
			if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
				if (((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
					continue;
				}
			}
			
			switch ( fieldName )
			{
				case "istax":
				{
					this.calAmount(rowIndex);
					break;
				}
				case "auxqty":
				{
					this.changeAuxQty(newValue,rowIndex);
					break;
				}
				case "qty":
				{
					this.changeQty(newValue,rowIndex);
					break;
				}
				// Recalculation runs between beginInit and endInit so its own setValue calls do
				// not fire propertyChanged again. The changed cells are then refreshed by hand.
				case "priceandtax":
				case "price":
				case "taxrate":
				{
					this.getModel().beginInit();
					this.calAmount(rowIndex);
					this.getModel().endInit();
					this.getView().updateView("priceandtax", rowIndex);
					this.getView().updateView("price", rowIndex);
					this.getView().updateView("amountandtax", rowIndex);
					break;
				}
				case "taxrateid":
				{
					// Copies the rate of the chosen tax code, which fires the taxrate case and
					// recalculates the row.
					changeTaxRateID(newValue,rowIndex);
					break;
				}
				case "recorg":
				{
					if (newValue != null && newValue == oldValue ) {
						break;
					}
					// The supplier filter depends on an inventory org being chosen, so a new
					// inventory org clears the supplier.
					this.getModel().setValue( "supplier", null );
					break;
				}
				default:
					break;
			}
		}
	}
	/**
	 * Returns null when the conditions are incomplete. Callers must close a non-null result.
	 */
	private DataSet queryTransferBillInfo() {
		DataSet billInfo = null;
		QFilter[] filter = this.getQFilter();
		if (filter != null ) {
			Map<String, String> fieldMap = this.getFieldMap();
			billInfo = doQuery(filter, fieldMap);
		}
		return billInfo;
	}

	/**
	 * Keys are grid row indexes and values map entry field names to prices, as built by
	 * dealResultToMap. Each row is recalculated after its prices are written, all inside one init
	 * block, and the grid is refreshed once.
	 */
	private void setPriceToEntry( Map<Integer, Map<String, Object>> result )
	{
		
		IDataModel model = this.getModel( );
		model.beginInit( );
		for ( Map.Entry< Integer, Map< String, Object> > rowPriceInfo :  result.entrySet( ) ) 
		{
			Integer rowIndex  = rowPriceInfo.getKey( );
			Map<String, Object> priceMap = rowPriceInfo.getValue( );
			for ( Map.Entry< String, Object > priceEntry : priceMap.entrySet( ) )
			{
				String field = priceEntry.getKey( );
				Object value = priceEntry.getValue( );
				model.setValue( field, value, rowIndex.intValue( ) );
			}
			this.calAmount( rowIndex );
		}
		model.endInit( );
		this.getView( ).updateView( "billentry" );
		
	}
	
	/**
	 * Reads the row limit from the pm system parameter of the chosen purchase org, so purorg must
	 * be set. A missing value turns into the text "null", parseInt throws, and the limit stays
	 * 1000.
	 */
	private int getQueryCountFromSysParam(){
		DynamicObject purOrg = (DynamicObject)this.getModel().getValue("purorg");
		Long purOrgId = (Long) purOrg.getPkValue();
		String queryCountString = String.valueOf(SysParamHelper.getSysParam4pm(purOrgId, "vmisettlequerycount"));
		log.error("获取参数"+queryCountString);
		// default when the parameter is missing or not a number
		int count = 1000;
		try{
			count =  Integer.parseInt(queryCountString);
		}catch(Exception e){
			log.error(e.getMessage());
		}
		return count;
	}
	
	/**
	 * Makes two QuoteService calls. The first returns, per org, the header and entry field paths
	 * the quote needs plus a success flag. The second takes the values built from those paths and
	 * returns prices keyed per row. Every failure shows a tip and returns null.
	 */
	private Map<Integer,Map<String,Object>> gainPrice( int[] selectRows, DynamicObject entryPurOrg )
	{
		Long orgID = (Long)entryPurOrg.getPkValue( );
		String formId = this.getView( ).getEntityId( );
		Map<Long,Map<String,Object>> result = null;
		Map<Long, Map<String,?>> fieldMap = null;
		try
		{
			fieldMap = ( Map<Long,Map<String,?>> ) DispatchServiceHelper
					.invokeBizService( "scmc", "plat", "QuoteService", "queryMapKeyIgnoreExp", new Object[ ] { new Long[ ] { orgID }, formId } );
			log.info("VMI取价接口取得必要维度键值接口返回信息： " + SerializationUtils.toJsonString(fieldMap, true));
		}
		catch ( Exception e )
		{
			log.error("VMI取价服务异常。" + e.fillInStackTrace() );
			this.getView( ).showTipNotification( ResManager.loadKDString( "取价失败，请稍后再试。", "VMISettlePlugin_8", "scmc-pm-vmi" ) );
			return null;
		}
		if(fieldMap == null || fieldMap.isEmpty( ))
		{
			this.getView( ).showTipNotification( ResManager.loadKDString( "取价失败，请稍后再试。", "VMISettlePlugin_8", "scmc-pm-vmi" ) );
			return null;
		}
		
		Map<String, ?> map = fieldMap.get( orgID );
		if ( map == null || map.get( "success" ) == null )
		{
			this.getView( ).showTipNotification( ResManager.loadKDString( "取价失败，请稍后再试。", "VMISettlePlugin_8", "scmc-pm-vmi" ) );
			return null;
		}
		Object successObj = map.get( "success" );
		// The success flag may come back as any object; it is read through its text, and blank
		// counts as failure.
		boolean success  = !StringUtils .isBlank( successObj ) ? Boolean.parseBoolean( successObj.toString( ) ) : false;
		if(!success)
		{
			Object msg = map.get( "msg" );
			// The service message is shown when present, otherwise the generic failure text.
			this.getView( ).showTipNotification( StringUtils.isBlank( msg ) ? ResManager.loadKDString( "取价失败，请稍后再试。", "VMISettlePlugin_8", "scmc-pm-vmi" ) : msg.toString( ) );
			return null;
		}
		
		Map<Long, List<Map<String, Object>>> quoteInfoMap = this.buildQuoteInfoMap( orgID, fieldMap, selectRows );
		try
		{
			result = ( Map<Long,Map<String,Object>> ) DispatchServiceHelper.invokeBizService( "scmc", "plat", "QuoteService", "quoteByMap", new Object[ ] { quoteInfoMap, formId } );
			log.info("VMI取价接口返回信息： " + SerializationUtils.toJsonString(result, true));
		}
		catch ( Exception e )
		{
			log.error("VMI取价服务异常。" + e.fillInStackTrace() );
			this.getView( ).showTipNotification( ResManager.loadKDString( "取价失败，请稍后再试。", "VMISettlePlugin_8", "scmc-pm-vmi" ) );
			return null;
		}
		if(result == null || result.isEmpty( ))
		{
			this.getView( ).showTipNotification( ResManager.loadKDString( "取价失败。", "VMISettlePlugin_9", "scmc-pm-vmi" ) );
			return null;
		}
		
		// quoteByMap answers under the same org id with its own success flag and the price
		// entries.
		Map<String,Object> priceInfo =  result.get( orgID );
		Boolean statusFlag	=  (Boolean) priceInfo.get( "success" );
		if ( statusFlag != null && statusFlag ) 
		{
			return this.dealResultToMap( selectRows, priceInfo );
		}
		else
		{
			this.getView( ).showTipNotification( ResManager.loadKDString( "取价失败。", "VMISettlePlugin_9", "scmc-pm-vmi" ) );
			log.error("取价失败。" + priceInfo.get("msg"));
		}
		return null;
	}
	
	/**
	 * Builds one parameter map per selected row for the org, holding entry values plus the shared
	 * header values. Header values are added last, so a header key overrides an entry key of the
	 * same name.
	 */
	private Map<Long, List< Map< String, Object> >> buildQuoteInfoMap( Long orgID, Map<Long,Map<String,?>> fieldMap , int[] selectRows)
	{
		IDataModel model = this.getModel( );
		Map<Long, List< Map<String,Object>>> params = new HashMap<>( );
		DynamicObject dataEntity = model.getDataEntity( true );
		DynamicObjectCollection billentry = (DynamicObjectCollection) dataEntity.get( "billentry" );
		Map<String,?> orgFieldmap =  fieldMap.get( orgID );
		if ( orgFieldmap == null ) 
		{
			return null;
		}
		
		// Header paths start at the bill itself, so resolution begins at index 0.
		List<String> headFields = ( List<String> ) orgFieldmap.get( "header" );
		Map<String, Object> headMap = new HashMap<>( headFields.size( ) );
		for ( String headField : headFields )
		{
			headMap.put( headField, this.getValue( headField.split( "\\." ), 0, dataEntity ) );
		}
		// entry keys carry the entry name as first segment, so resolution starts at index 1
		List<String> entryKeys = ( List<String> ) orgFieldmap.get( "entry" );
		List<Map<String,Object>> list = new ArrayList<>( selectRows.length );
		for ( int j = 0; j < selectRows.length; j++ )
		{
			Map<String, Object> map = new HashMap<>( );
			DynamicObject entry = billentry.get( selectRows[j] );
			entryKeys.forEach( l -> {
				// Example: "billentry.material" splits to two parts. Resolution starts at
				// "material" on the row, and since material is base data its primary key is sent.
				map.put( l, this.getValue( l.split( "\\." ), 1, entry ) );
			} );
			map.putAll( headMap );
			
			list.add( map );
		}
		
		params.put( orgID, list );
		return params;
	}
	
	// walks a dotted property path; a base data value at the end is returned as its primary key
	private Object getValue( String[] dividePropertys, int startIndex , DynamicObject source)
	{
		if(startIndex < dividePropertys.length)
		{
			try
			{
				if(startIndex == ( dividePropertys.length - 1 ))
				{
					if(source.get( dividePropertys[startIndex] )  instanceof DynamicObject)
					{
						return ((DynamicObject)source.get( dividePropertys[startIndex] )).getPkValue( );
					}else{
						return source.get( dividePropertys[startIndex] );
					}
					
				}
				else
				{
					source = source.getDynamicObject( dividePropertys[startIndex] );
					startIndex += 1;
					return this.getValue( dividePropertys, startIndex, source );
				}
			}
			catch ( Exception e )
			{
				log.error(e.getMessage());
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Maps the quote result back to grid rows by each row's seq. It returns null when no price
	 * came back and an empty map when none of the returned fields exist on the entry.
	 */
	private Map<Integer,Map<String,Object>> dealResultToMap( int[] selectRows, Map< String, Object> priceMap )
	{
		Map<Integer,Map<String,Object>> seqAndPriceMap = new HashMap<>(16);
		IDataModel model = this.getModel( );
		DynamicObject dataEntity = model.getDataEntity( true );
		DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection( "billentry" );
		// Removes the flag from the service's own map, so only price entries remain to be counted
		// and matched.
		priceMap.remove( "success" );
		if(priceMap.size() < 1)
		{
			this.getView( ).showTipNotification( ResManager.loadKDString( "选中的物料没有维护价格。", "VMISettlePlugin_15", "scmc-pm-vmi" ) );
			return null;
		}
		// Reads the entry type from the first row; the caller guarantees at least one row is
		// selected.
		IDataEntityType dataEntityType = billEntry.get( 0 ).getDataEntityType( );
		Set<String> priceMapKey = getKeys( dataEntityType, priceMap );
		 
		if(priceMapKey == null || priceMapKey.isEmpty( ))
		{
			this.getView( ).showTipNotification( ResManager.loadKDString( "取价失败。", "VMISettlePlugin_9", "scmc-pm-vmi" ) );
			return seqAndPriceMap;
		}	
		
		for (int i = 0; i < selectRows.length; i++) 
		{
			int rowIndex = selectRows[ i ];
			DynamicObject rowInfo = billEntry.get( rowIndex );
			
			Map<String, Object> map = new HashMap<>( 10 );
			for ( String priceKey : priceMapKey )
			{
				// A field with no entry for this row's seq is stored as null, and setPriceToEntry
				// writes that null to the row.
				String priceKey4arg = getPriceKey( rowInfo, priceKey );
				map.put( priceKey,  priceMap.get( priceKey4arg ) );
			}
			
			seqAndPriceMap.put( rowIndex, map );
		}
		
		this.getView( ).showSuccessNotification( ResManager.loadKDString( "选中的物料取价成功。", "VMISettlePlugin_16", "scmc-pm-vmi" ) );
		return seqAndPriceMap;
	}

	// field names from the quote result keys that exist on the entry
	private Set<String> getKeys( IDataEntityType dataEntityType, Map<String, Object> priceMap )
	{
		DataEntityPropertyCollection properties = dataEntityType.getProperties( );
		
		Set<String> priceResultKeys = new HashSet<>( 10 );
		if(priceMap == null || priceMap.isEmpty( ))
		{
			return priceResultKeys;
		}
		Set<String> priceKeys = priceMap.keySet( );
		for ( String key : priceKeys )
		{
			if ( key == null) 
			{
				continue;
			}
			
			int tagIndex = key.lastIndexOf( "$$" );
			if ( tagIndex != -1 ) 
			{
				String fieldKey = key.substring( tagIndex + 2 );
				if( "iscover".equals( fieldKey ) )
				{
					continue;
				}
				priceResultKeys.add( fieldKey );
			}
		}
		if ( priceResultKeys.isEmpty( ) ) 
		{
			return priceResultKeys;
		}
		
		Set<String> result = new HashSet<>( 10 );
		if(properties == null || properties.isEmpty( ))
		{
			return result;
		}else{
		
			for ( String key : priceResultKeys )
			{
				for ( IDataEntityProperty property : properties )
				{
					String name = property.getName( );
					if(name != null && name.equals( key ))
					{
						result.add( key );
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	// key format of the quote result: 0$$0$$<seq>$$<field>
	private String getPriceKey( DynamicObject rowInfo, String fieldkey )
	{
		Integer seq = ( Integer ) rowInfo.get( "seq" );
		StringBuilder sb = new StringBuilder( );
		sb.append( 0 ).append( "$$" ).append( 0 ).append( "$$" ).append( seq ).append( "$$" ).append( fieldkey );
		return sb.toString( );
	}
	
	/**
	 * Returns the id entry of the company map that OrgHelper.getCompanyByOrg returns for the org,
	 * or null when there is no map.
	 */
	private Long getSettleOrgId( Long orgId )
	{
		Map<String, Object> companyByOrg = OrgHelper.getCompanyByOrg( orgId, Boolean.FALSE, Boolean.TRUE );
		
		Long settleOrgId = null;
		if ( companyByOrg != null )
		{
			settleOrgId = ( Long ) companyByOrg.get( "id" );
		}
		return settleOrgId;
	}
	
	/**
	 * Runs the settlement for the selected rows. It sends the entry parameters, the entry-to-bill
	 * id map, the settle date, and any extension parameters to VMISettleService, then reports the
	 * result.
	 */
	private void settle(int[] selectRows)
	{
		Map<Long,Long> sourceIdMap = new HashMap<>(16);
		Map<Long, Map<String,Object>> map = buildPushSettleBillParam(selectRows, sourceIdMap);
		log.info("VMI结算选中的分录行为：" + Arrays.toString(selectRows));
		log.info("物权转移单botp生成采购入库和库存单据的传递参数" + map );
		log.info("物权转移单botp生成采购入库的行ID和单据ID的map为:" + sourceIdMap );
		
		VMISettleParam settleParam = new VMISettleParam(VMISettleTypeEnum.MANUAL);
		settleParam.setTransferEntryIdAndBillIdMap( sourceIdMap );
		IDataModel model = this.getModel( );
		
		Map<String,String> param = new HashMap<>(16);
		
		Date settleDate = (Date)model.getValue("settledate");
		DynamicObject org = (DynamicObject)model.getValue("purorg");
		if ( settleDate != null )
		{
			// The settle date travels as epoch milliseconds in text form; it is left out when
			// empty.
			param.put("settledate", String.valueOf(settleDate.getTime( )));
		}
		
		param.put("entryinfo", SerializationUtils.toJsonString(map));
		
		
		try
		{
			// extension plugins may add custom settle parameters
			PluginProxy<IVMISettleCasePlugin> interceptors = PluginProxy.create( null, IVMISettleCasePlugin.class,
					"SCMC_PM_VMIMANMALSETTLE_ADDCUSTOMPARAM", null );
			
			DynamicObject dataEntity = model.getDataEntity( true );
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection( "billentry" );
			List<DynamicObject> selectedRowInfos = new ArrayList<>( 10 );
			for ( int i = 0; i < selectRows.length; i++ )
			{
				selectedRowInfos.add( entrys.get(selectRows[ i ]) );
			}
			// Every registered extension receives the selected entry rows. Their maps are merged
			// in the returned order, so a later plugin overrides an earlier one on the same key.
			List<Map< String, String > >customParams = interceptors.callReplace( plugin -> {
				return plugin.getManualSettleCustomParam( selectedRowInfos );
			} );
			Map< String, String > customParam = new HashMap<>( 16 );
			// customparam is sent only when at least one plugin returned a result.
			if(customParams != null && !customParams.isEmpty( )){
				for(Map< String, String > onePluginCustParam : customParams){
					if(onePluginCustParam != null){
						customParam.putAll( onePluginCustParam );
					}
				}
				param.put( "customparam", SerializationUtils.toJsonString( customParam ) );
			}
		}
		catch ( Exception e )
		{
			log.error("VMI采购结算扩展插件执行异常。",e);
			throw new KDBizException(ResManager.loadKDString( "VMI采购结算扩展插件执行异常。", "VMISettlePlugin_32", "scmc-pm-vmi" ));
		}
		
		settleParam.setParam( param  );
		
		VMISettleResult vmiSettleResult = VMISettleService.vmiSettle(settleParam);
		if(vmiSettleResult.isSuccess()){
			this.getView( ).showSuccessNotification( ResManager.loadKDString( "结算成功。", "VMISettlePlugin_24", "scmc-pm-vmi" ) );
		}else{
			StringBuilder sb = new StringBuilder();
			// Each failed bill is listed with its message on its own line, followed by the overall
			// message.
			vmiSettleResult.getSettleFailBillNoAndMsgs().entrySet().forEach(entry -> {
				sb.append(entry.getKey()).append('：').append(entry.getValue()).append(LINE_BREAK);
			});
			sb.append(vmiSettleResult.getMessage());
			this.getView( ).showConfirm( ResManager.loadKDString( "结算失败。", "VMISettlePlugin_29", "scmc-pm-vmi" ),
					sb.toString( ) , MessageBoxOptions.None, ConfirmTypes.Fail,null);
		}
	}
	
	/**
	 * Builds, per selected row, the settlement fields keyed by entry id. It also fills sourceIdMap
	 * with entry id to bill id for the settle service.
	 */
	private Map<Long,Map<String,Object>> buildPushSettleBillParam( int[] selectRows, Map< Long, Long > sourceIdMap )
	{
		IDataModel model = this.getModel( );
		Map<Long,Map<String,Object>> param = new HashMap<>(16);
		for (int i = 0; i < selectRows.length; i++) 
		{
			int rowIndex = selectRows[i];
			Long billEntryID = ( Long ) model.getValue( "billentryid", rowIndex );
			Long billID = (Long)model.getValue("billid",rowIndex);
			sourceIdMap.put( billEntryID, billID );
			
			Map<String,Object> para = new HashMap<>(16);
			Long entryId = ( Long ) model.getValue( "billentryid", rowIndex );
			for ( String field : getFieldList4Param( ) )
			{
				Object value = model.getValue( field, rowIndex );
				// Empty values are sent as 0L and base data as its primary key. For example, an
				// empty taxrateid becomes 0L.
				if(value == null)
				{
					value = 0L;
				}
				else if(value instanceof DynamicObject)
				{
					value = ((DynamicObject)value).getPkValue( );
				}
				para.put( field, value );
			}
			
			param.put( entryId, para );
		}
		
		return param;
	}
	
	/**
	 * The nine row fields passed to settlement for each entry.
	 */
	private List<String> getFieldList4Param( )
	{
		List<String> list = new ArrayList<>(16);
		
		Collections.addAll( list, new String[] { "qty" , "baseqty" , "auxqty" ,
				"istax" , "price" , "taxrateid" ,
				"taxrate" , "priceandtax" , "amountandtax" } );
		
		return list;
	}
	
	/**
	 * Fields that must be filled and non-zero before settling.
	 */
	private List<String> getCheckMustInPutFieldList( )
	{
		List<String> list = new ArrayList<>(16);
		Collections.addAll( list, new String[] { "qty" , "baseqty" ,
				"istax" , "price" , "priceandtax" } );
		
		return list;
	}
	
	// collects, per selected row, the required fields that are empty or zero
	private List<String> checkMustInput(){
		IDataModel model = this.getModel();
		MainEntityType dataEntityType = model.getDataEntityType( );
		EntryGrid entry = this.getControl( "billentry" );
		int[] selectRows = entry.getSelectRows( );
		List<String> errorMessage = new ArrayList<>(16);
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex = selectRows[i];
			List<String> list = new ArrayList<>( 5 );
			for(String field : getCheckMustInPutFieldList( ))
			{
				Object value = model.getValue( field, rowIndex );
				if(value == null || (value instanceof BigDecimal && (((BigDecimal)value).compareTo( ZERO ) == 0)))
				{
					IDataEntityProperty property = dataEntityType.findProperty( field );
					String displayName = property.getDisplayName( ).toString( );
					list.add( displayName );
				}
			}
			
			if(list.size( ) > 0)
			{
				rowIndex = rowIndex + 1;
				StringBuilder errorInfoString = new StringBuilder( );
				for (int j = 0; j < list.size( ) ; j++) {
					if(j < list.size( ) - 1){
						errorInfoString.append( list.get(j) ).append( '，' );
					}else{
						errorInfoString.append( list.get(j) );
					}
				}
				errorMessage.add( String.format( ResManager.loadKDString( "请填写待结算记录中的第%1$s行的%2$s。", "VMISettlePlugin_31", "scmc-pm-vmi" ), rowIndex, errorInfoString ) );
			}
		}
		return errorMessage;
	}
	
	/**
	 * Replaces the grid content with the query result. The grid is cleared first, so an empty
	 * result leaves it empty. One row is created per DataSet row, in the DataSet order (biztime).
	 */
	private void fillEntry( DataSet billInfo, Map<String, String> fieldMap )
	{
		IDataModel model = this.getModel( );
		model.deleteEntryData( "billentry" );
		int count = billInfo.copy( ).count( "billentryid", false );
		if(count == 0)
		{
			return;
		}
		model.batchCreateNewEntryRow( "billentry", count );
		
		DynamicObjectCollection entrys = model.getDataEntity( true ).getDynamicObjectCollection( "billentry" );
		Set<String> fieldKeys = fieldMap.keySet( );
		if (entrys == null || entrys.isEmpty( ))
		{
			return;
		}
		DataEntityPropertyCollection properties = entrys.get( 0 ).getDynamicObjectType( ).getProperties( );
		model.beginInit( );
		int i = 0;
		for ( Row row : billInfo )
		{
			for ( IDataEntityProperty prop : properties )
			{
				String name = prop.getName( );
				// Only entry properties whose names are aliases in fieldMap are copied, so the
				// aliases must match entry property names.
				if (fieldKeys.contains( name )) 
				{
					
					Object val = row.get( name );
					model.setValue( name, val, i);
				}
			}
			// quantities to settle are what remains after already settled quantities
			if (row.get("shouldqty") != null && row.get("joinqty") != null) {
				model.setValue("qty", row.getBigDecimal("shouldqty").subtract(row.getBigDecimal("joinqty")), i);
			}
			if (row.get("shouldbaseqty") != null && row.get("joinbaseqty") != null) {
				model.setValue("baseqty", row.getBigDecimal("shouldbaseqty").subtract(row.getBigDecimal("joinbaseqty")), i);
			}
			
			if (row.get("shouldauxqty") != null && row.get("joinauxqty") != null) {
				model.setValue("auxqty", row.getBigDecimal("shouldauxqty").subtract(row.getBigDecimal("joinauxqty")), i);
			}
				
			i = i + 1;
		}
		model.endInit( );
		getView( ).updateView( "billentry" );
	}
	
	/**
	 * No row limit here, unlike confirmCallBack; results are ordered by biztime.
	 */
	private DataSet doQuery( QFilter[] filters, Map<String, String> mapper )
	{
		String mapperFields = mapperFields( mapper );
		return QueryServiceHelper.queryDataSet( this.getClass( ).getName( ),
				"pm_transferbill", mapperFields, filters,"biztime");
	}
	
	// entry field of this form -> field of pm_transferbill
	private Map<String,String> getFieldMap()
	{
		Map<String,String> map = new HashMap<>(50);
		
		map.put( "billid", "id" );
		map.put( "entryrecorg", "org" );
		map.put("biztime", "biztime");
		map.put("bookdate", "bookdate");
		map.put("srcbillform", "srcbillform");
		
		map.put("isintertransaction", "isintertransaction");
		map.put( "billno", "billno" );
		map.put( "settlecurrency", "settlecurrency" );
		
		map.put("billentryid", "billentry.id");
		map.put( "entrypurorg", "purorg" );
		
		map.put("entryseq", "billentry.seq");
		map.put("material", "billentry.material");
		map.put("auxpty", "billentry.auxpty");
		map.put( "entrysupplier", "billentry.supplier" );
		
		map.put( "shouldqty", "billentry.qty" );
		map.put( "joinqty", "billentry.joinqty" );
		map.put( "unit", "billentry.unit" );
		map.put( "warehouse", "billentry.warehouse" );
		map.put("location", "billentry.location");
		
		map.put("project", "billentry.project");
		
		map.put("istax", "billentry.istax");
		map.put("price", "billentry.price");
		map.put("taxrateid", "billentry.taxrateid");
		map.put("taxrate", "billentry.taxrate");
		map.put("priceandtax", "billentry.priceandtax");
		map.put( "amountandtax", "billentry.amountandtax" );
		
		map.put( "entrysettleorg", "billentry.entrysettleorg" );
		map.put( "lotnumber", "billentry.lotnumber" );
		map.put( "shouldbaseqty", "billentry.baseqty" );
		map.put( "joinbaseqty", "billentry.joinbaseqty" );
		map.put( "baseunit", "billentry.baseunit" );
		map.put( "shouldauxqty", "billentry.auxqty" );
		map.put( "joinauxqty", "billentry.joinauxqty" );
		map.put( "auxunit", "billentry.auxunit" );
		
		map.put("srcbillid", "billentry.srcbillid");
		map.put("excutedbaseqty", "billentry.excutedbaseqty");
		 
		return map;
	}
	
	/**
	 * Returns null, after a tip, when the inventory org, the purchase org or either business date
	 * is missing. Otherwise filters by both orgs, the optional supplier, the status values and the
	 * date range.
	 */
	private QFilter[] getQFilter()
	{
		List<QFilter> filters = new ArrayList<>(16);
		IDataModel model = this.getModel( );
		DynamicObject recorg = ( DynamicObject ) model.getValue( "recorg" );
		if (recorg == null) {
			getView().showTipNotification( ResManager.loadKDString( "请录入库存组织。", "VMISettlePlugin_19", "scmc-pm-vmi" ) );
			return null;
		}
		DynamicObject purOrg = ( DynamicObject ) model.getValue( "purorg" );
		if (purOrg == null) {
			getView().showTipNotification( ResManager.loadKDString( "请录入“查询采购组织”。", "VMISettlePlugin_20", "scmc-pm-vmi" ) );
			return null;
		}
		Long recorgID = ( Long ) recorg.getPkValue( );
		filters.add( new QFilter( "org", "=", recorgID ) );
		if ( purOrg != null )
		{
			Long purOrgID  = ( Long ) purOrg.getPkValue( );
			filters.add( new QFilter( "purorg", "=", purOrgID ) );
		}
		
		DynamicObject supplier = ( DynamicObject ) model.getValue( "supplier" );
		if ( supplier != null )
		{
			Long supplierID = ( Long ) supplier.getPkValue( );
			filters.add( new QFilter( "billentry.supplier", "=", supplierID ) );
		}
		
		// Excludes entries with settlestatus "C" or excutedstatus "B" and keeps only bills with
		// billstatus "C".
		filters.add( new QFilter( "billentry.settlestatus", "!=", "C" ) );
		filters.add( new QFilter( "billentry.excutedstatus", "!=", "B" ) );
		filters.add( new QFilter( "billstatus", "=", "C" ) );
		
		Date startDate = (Date) this.getModel().getValue( "start_bizdate");
		Date endDate = (Date) this.getModel().getValue( "end_bizdate");
		if (startDate != null && endDate != null) {
			startDate = DateUtil.getDate(startDate);
			// end date is inclusive: compare against the start of the following day
			Calendar cal = Calendar.getInstance();
			cal.setTime(endDate);
			cal.add(Calendar.DATE, 1);
	        cal.set(Calendar.HOUR, 0);
	        cal.set(Calendar.HOUR_OF_DAY, 0);
	        cal.set(Calendar.MINUTE, 0);
	        cal.set(Calendar.SECOND, 0);
	        cal.set(Calendar.MILLISECOND, 0);
	        endDate = cal.getTime();
			if (startDate != null && endDate != null) {
				filters.add(new QFilter("biztime", ">=", startDate));
				filters.add(new QFilter("biztime", "<", endDate));
			}
		}else {
			getView().showTipNotification( ResManager.loadKDString( "请录入“业务日期”。", "VMISettlePlugin_21", "scmc-pm-vmi" ) );
			return null;
		}
		// An empty multi-select adds no filter, so every source bill type is queried.
		List<Object> srcEntityNos = getMulBaseDataIdList(getModel(), "srcentityno");
		if(srcEntityNos != null && !srcEntityNos.isEmpty()) {
			filters.add(new QFilter("srcbillform","in",srcEntityNos));
		}
		return filters.toArray(new QFilter[ filters.size( ) ]);
	}
	
	/**
	 * Rows of a multi-select base data field keep the chosen value under fbasedataid; empty rows
	 * are skipped.
	 */
	private List<Object> getMulBaseDataIdList(IDataModel model, String fieldKey) {
		DynamicObjectCollection baseDataCol = (DynamicObjectCollection)model.getValue(fieldKey);
		List<Object> idList = new ArrayList<>(16);
		for (DynamicObject row : baseDataCol) {
			DynamicObject baseData = row.getDynamicObject("fbasedataid");
			if (baseData != null) {
				idList.add(baseData.getPkValue());
			}
		}
		return idList;
	}
	
	// builds the select list "source as alias, ..."
	private String mapperFields( Map<String, String> mapper )
	{
		List<String> list = new ArrayList<>( mapper.size( ) );
		for ( Map.Entry< String, String > mapEntry : mapper.entrySet( ) )
		{
			String mapValue = mapEntry.getValue( );
			String mapKey = mapEntry.getKey( );
			if ( mapValue != null )
			{
				mapValue = mapValue.concat( " as " ).concat( mapKey );
				list.add( mapValue );
			}
		}
		String arrayS = Arrays.toString( list.toArray( new String[ list.size( ) ] ) );
		return arrayS.substring( 1,arrayS.length( ) - 1 );
	}
	
	/**
	 * Converts auxiliary quantity to base and then to the bill unit, only for materials whose
	 * unitconvertdir is U2ND_UINV or UINVANDU2ND. A missing base unit is taken from the material
	 * master first.
	 */
	private void changeAuxQty( Object newValue, int rowIndex )
	{
		if(newValue instanceof BigDecimal)
		{
			IDataModel model = this.getModel( );
			BigDecimal auxQty = (BigDecimal) newValue;
			DynamicObject material = (DynamicObject) model.getValue( "material", rowIndex );
			DynamicObject auxUnit = (DynamicObject) model.getValue( "auxunit", rowIndex );
			if(material == null || auxUnit == null)
			{
				return;
			}
			
			DynamicObject master = material.getDynamicObject( "masterid" );
			DynamicObject baseUnit = (DynamicObject) model.getValue( "baseunit", rowIndex );
			DynamicObject unit = (DynamicObject) model.getValue( "unit", rowIndex );
			if(baseUnit == null )
			{
				if(master != null)
				{
					baseUnit = master.getDynamicObject( "baseunit" );
					if( baseUnit != null )
					{
						model.setValue( "baseunit", baseUnit.getPkValue( ), rowIndex );
					}
					else {
						return;
					}
				}
			}
			
			if(baseUnit == null || unit == null || master == null)
			{
				return;
			}
			
			Long masterId = ( Long ) master.getPkValue( );
			String unitConvertDir = master.getString( "unitconvertdir" );
			if ( UnitConvertDirEnum.U2ND_UINV.getValue( ).equals( unitConvertDir ) ||
					UnitConvertDirEnum.UINVANDU2ND.getValue( ).equals( unitConvertDir ) )
			{
				// Both conversions run through the master id, base unit first, then from base to
				// unit, and the row is recalculated inside the same init block.
				BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv( masterId, auxUnit, auxQty, baseUnit );
				BigDecimal qty = BillQtyAndUnitHelper.getDesQtyConv( masterId, baseUnit, baseQty, unit );
				
				model.beginInit( );
				model.setValue( "baseqty"  , baseQty, rowIndex );
				model.setValue( "qty", qty, rowIndex );

				calAmount(rowIndex);
				model.endInit( );
				this.getView( ).updateView( "baseqty", rowIndex );
				this.getView( ).updateView( "qty", rowIndex );
				this.getView( ).updateView( "price", rowIndex );
				this.getView( ).updateView( "priceandtax", rowIndex );
				this.getView( ).updateView( "amountandtax", rowIndex );
			}
			
		}
	}
	
	/**
	 * Recomputes the row's derived price and amount through AmountHelper. A missing settlement
	 * currency uses precision 10.
	 */
	private void calAmount( int rowIndex )
	{		
		IDataModel model = this.getModel( );
		boolean isTax = (Boolean) model.getValue( "istax", rowIndex );
		DynamicObject settleCurrency = (DynamicObject) model.getValue( "settlecurrency", rowIndex );
		int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt( CUR_AMTPRECISION );
		BigDecimal qty = (BigDecimal) model.getValue( "qty", rowIndex );
		BigDecimal price = (BigDecimal) model.getValue( "price", rowIndex );
		BigDecimal priceAndTax = (BigDecimal) model.getValue( "priceandtax", rowIndex );
		BigDecimal taxRate = (BigDecimal) model.getValue( "taxrate", rowIndex );
		Object taxRateId = model.getValue("taxrateid", rowIndex);
		// a zero tax rate with a tax code set is taken from the tax code
        if (taxRateId != null && taxRate != null && taxRate.compareTo(BigDecimal.ZERO) == 0) {
			if (taxRateId instanceof DynamicObject) {
				taxRate = ((DynamicObject) taxRateId).getBigDecimal("taxrate");
			} else {
				DynamicObject taxRateDym = BusinessDataServiceHelper
						.loadSingleFromCache(taxRateId, "bd_taxrate", "id,taxrate");
				if (taxRateDym != null) {
					taxRate = taxRateDym.getBigDecimal("taxrate");
				}
			}
			
			this.getModel().beginInit();
			model.setValue("taxrate", taxRate, rowIndex);
			this.getModel().endInit();
		}
		
		AmountInfo amountInfo = new AmountInfo( );
		amountInfo.setTax( isTax );
		amountInfo.setQty( qty );
		amountInfo.setPrice( price );
		amountInfo.setPriceAndTax( priceAndTax );
		amountInfo.setTaxRate( taxRate );
		amountInfo.setSettleAmtPrecision( settleAmtPrecision );
		
		amountInfo = AmountHelper.getAmount( amountInfo );
		
		// With tax included, price is overwritten from the helper result; otherwise priceandtax
		// is. The tax-included amount is written in both cases.
		if ( isTax )
		{
			model.setValue( "price", amountInfo.getPrice(), rowIndex );
		}
		else 
		{
			model.setValue( "priceandtax", amountInfo.getPriceAndTax( ), rowIndex);
		}
		
		BigDecimal amountAndTax = amountInfo.getAmountAndTax( );
		model.setValue( "amountandtax", amountAndTax, rowIndex );
	}
	
	/**
	 * Converts the bill quantity to base quantity, and to auxiliary quantity for UINV_U2ND or
	 * UINVANDU2ND materials. Everything runs in one init block so no nested change events fire,
	 * and calAmount runs even when conversion is skipped.
	 */
	private void changeQty(Object newValue,int rowIndex){
		if(newValue instanceof BigDecimal)
		{
			IDataModel model = this.getModel( );
			BigDecimal qty = (BigDecimal) newValue;
			DynamicObject material = (DynamicObject) model.getValue( "material", rowIndex );
			DynamicObject unit = (DynamicObject) model.getValue( "unit", rowIndex );
			if(material == null || unit == null)
			{
				return;
			}
			
			DynamicObject master = material.getDynamicObject( "masterid" );
			DynamicObject baseUnit = (DynamicObject) model.getValue( "baseunit", rowIndex );
			DynamicObject auxUnit = (DynamicObject) model.getValue( "auxunit", rowIndex );
			model.beginInit( );
			if(baseUnit == null )
			{
				if(master != null)
				{
					baseUnit = master.getDynamicObject( "baseunit" );
					if( baseUnit != null )
					{
						model.setValue( "baseunit", baseUnit.getPkValue( ), rowIndex );
					}
				}
			}
			
			if(baseUnit != null && master != null)
			{
				Long masterId = ( Long ) master.getPkValue( );
				BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv( masterId, unit, qty, baseUnit );
				model.setValue( "baseqty"  , baseQty, rowIndex );
				
				if( auxUnit != null )
				{
					String unitConvertDir = master.getString( "unitconvertdir" );
					if ( UnitConvertDirEnum.UINV_U2ND.getValue( ).equals( unitConvertDir ) || UnitConvertDirEnum.UINVANDU2ND.getValue( ).equals( unitConvertDir ) )
					{
						BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv( masterId, baseUnit, baseQty, auxUnit );
						model.setValue( "auxqty", auxQty, rowIndex );
					}
				}
			}
			calAmount( rowIndex );
			model.endInit( );
			this.getView( ).updateView( "baseqty", rowIndex );
			this.getView( ).updateView( "qty", rowIndex );
			this.getView( ).updateView( "price", rowIndex );
			this.getView( ).updateView( "priceandtax", rowIndex );
			this.getView( ).updateView( "amountandtax", rowIndex );
			this.getView( ).updateView( "auxqty", rowIndex );
		}
	}
	
	/**
	 * Sets the row's tax rate from the chosen tax code, or zero when the code is cleared. These
	 * calls are outside init, so the taxrate change recalculates the row.
	 */
	private void changeTaxRateID( Object newValue, int rowIndex )
	{
		IDataModel model = this.getModel( );
		if (newValue instanceof DynamicObject)
		{
			DynamicObject taxRateID = (DynamicObject) newValue;
			model.setValue( "taxrate", taxRateID.getBigDecimal( "taxrate" ), rowIndex );
		}else{
			model.setValue( "taxrate", ZERO, rowIndex );
			
		}
	}

	/**
	 * Builds an id IN filter over the orgs of the given type the user may use for this form. An
	 * empty list gives a filter matching only id 0.
	 */
	private QFilter getHasPerOrgF7Qfilter( String formId, String orgType ) 
	{
		List<Long> hasPermissionOrg = OrgHelper.getHasPermissionOrg( formId, orgType );

		QFilter filterOrg = null;
		if (hasPermissionOrg != null && !hasPermissionOrg.isEmpty( ) )
		{
			filterOrg = new QFilter( "id", "in", hasPermissionOrg );
		}
		else
		{
			filterOrg = new QFilter( "id", "in", 0L );
		}
		
		return filterOrg;
	}
}
