/*
 * Coordinates automated order handling: a background thread polls every 30 seconds under a shared
 * semaphore and calls autoUpdate. That call refreshes per-lab counts, reloads orders through
 * OrderLoader, exports ready orders with processOrder and queues orders for upload. Uploads run on
 * a separate thread that snapshots the selection and passes it to AutoUploadHandler, whose
 * callbacks map each OrderData back to its order and start an importer on success. A static
 * running flag is checked between phases; clearing it makes the next check throw
 * ForcedExitException. Only one of the console and the monitor window is open at a time.
 */
package com.torberel.core.manage.order;

import com.torberel.client.ImageMain;
import com.torberel.client.RegistrationManager2;
import com.torberel.client.millers.MerchandiseOrderData;
import com.torberel.client.millers.MerchandiseOrderUploader;
import com.torberel.client.webalbum.WebAlbumOrder;
import com.torberel.client.webalbum.WebAlbumOrderBase;
import com.torberel.client.webalbum.WebAlbumService;
import com.torberel.core.ForcedExitException;
import com.torberel.core.LabAccount;
import com.torberel.core.studio.Studio;
import com.torberel.core.system.StudioSettings;
import com.torberel.core.system.SystemSettings;
import com.torberel.core.ui.RefreshableDialog;
import com.torberel.core.ui.RefreshableFrame;
import com.torberel.core.ui.common.MessageDialog;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.HttpUtil;
import com.torberel.utils.IconLoader;
import com.torberel.utils.Lab;
import com.torberel.utils.order.OrderData;
import com.torberel.utils.order.OrderUploader;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Implements both importer listener interfaces so importers started by importOrder can report back
 * to this manager. Counters and the selected list are plain fields shared by several threads. The
 * semaphore serialises the update, upload and logging threads, while the UI entry points are
 * synchronized on the instance.
 */
public class OrderManager implements OrderImporter.UploadListener, MerchandiseImporter.UploadListener
{
	/**
	 * The console size is pinned: showConsole uses this pair for its minimum, maximum and current
	 * size, so the console is fixed at 600 by 500.
	 */
	public static final int MIN_WIDTH = 600;
	
	public static final int MIN_HEIGHT = 500;	
	
	/**
	 * Used only as the console's default size, and it matches the fixed minimum and maximum pair.
	 */
	public static final int DEFAULT_WIDTH = 600;
	public static final int DEFAULT_HEIGHT = 500;
	
	/**
	 * Pause between polling rounds, converted to milliseconds at the sleep call (30 * 1000 =
	 * 30000).
	 */
	private static final int POLL_INTERVAL_SECONDS = 30;
	
	public JFrame ownerFrame;
	
	public StudioSettings studioSettings;
	
	public Studio studio;
	
	OrderLoader orderLoader;
	
	LabAccount labAccount;
	
	SystemSettings systemSettings;
	
	Lab lab;

    OrderConsole console;
	
    OrderMonitorWindow monitorWindow;
    
	/**
	 * These counters feed hasActiveWork. beginLoad bumps loadCount, processOrder bumps selectCount
	 * after an export, and the upload logger bumps importCount after a successful upload.
	 */
	int loadCount;
	
	int selectCount;
	
	int importCount;
	
	/**
	 * Set when the console or monitor has been shown; beginLoad only tries to open the monitor
	 * while this is false.
	 */
	boolean started = false;
	
    ImageIcon invalidIcon;
    
    ImageIcon yieldedIcon;
    
    ImageIcon verifiedIcon;
    
    Icon moreInfoErrorIcon;
    
    Icon moreInfoWarningIcon;
    
    Icon moreInfoIcon;
    
    Icon setupProfileIcon;
    
    /**
     * Orders waiting for the next upload batch. buildAndUpload empties it each time it takes a
     * snapshot, and addSelected keeps duplicates out.
     */
    private ArrayList selectedOrders = null;
    
	/**
	 * Total of the per-lab counts from the last accepted service reply; a change to it triggers a
	 * window refresh.
	 */
	private int pendingUploads = 0;	
	
	/**
	 * Maps a lab token to its count string. It is created lazily and this class never clears it,
	 * so tokens from earlier polls stay until the same token replaces them.
	 */
	private Map labAcceptCounts;
	
	private OrderManagementProcessHandler processHandler = null;
	
	/**
	 * Shared by every worker thread, so only one of auto update, manual update, upload and logging
	 * runs at a time.
	 */
	private final OMSemaphore semaphore = new OMSemaphore();	
	
	/**
	 * Static, so one flag governs every instance and all of their threads. start sets it;
	 * OMSemaphore.shutdown and the worker threads on forced exit or interruption clear it.
	 */
	private static boolean running = false;

	/**
	 * A binary gate built on wait and notify. acquire blocks while the gate is taken and release
	 * blocks while it is free, so a release must follow a matching acquire or it waits. Both loops
	 * stop waiting once the running flag is false, which lets threads fall through during
	 * shutdown.
	 */
	public static class OMSemaphore
	{
		private boolean available = true;
		
		/**
		 * Clears the static flag before notifyAll, so every waiter rechecks its loop, sees the
		 * flag false and returns instead of waiting again.
		 */
		public synchronized void shutdown()
		{			
			OrderManager.setRunning(false);			
			notifyAll();
		}
		
		/**
		 * Once running is false the loop ends at once, so after shutdown acquire marks the gate
		 * taken even if another thread holds it. notify wakes one waiter, which may be a release
		 * call blocked on a free gate.
		 */
		public synchronized void acquire() throws InterruptedException, ForcedExitException
		{
			while(!available && isRunningFlag())
			{
				wait();
			}			
			available = false;
			notify();
		}
		
		/**
		 * Waits while the gate is already free, so a release with no prior acquire blocks until
		 * some thread acquires or shutdown happens. Setting available and notifying then lets one
		 * blocked acquire go ahead.
		 */
		public synchronized void release() throws InterruptedException, ForcedExitException
		{
			while(available && isRunningFlag())
			{
				wait();
			}			
			available = true;
			notify();
		}
	}
	
	public OMSemaphore getSemaphore()
	{
		return semaphore;
	}
	
	/**
	 * Locks on the class, while setRunning and isRunningFlag touch the same static field without a
	 * lock.
	 */
	public static synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Sets the shared flag on every call but creates the polling thread only when this instance
	 * has none. After stop drops the reference, a later start creates a fresh thread.
	 */
	public synchronized void start()
	{
		OrderManager.running = true;
		
		if(processHandler == null)
		{
			processHandler = new OrderManagementProcessHandler();
			processHandler.start();
		}		
	}
	
	/**
	 * With nothing selected this shows an error over the console. Otherwise the work runs on a
	 * daemon thread, which waits on the semaphore until any running update finishes.
	 */
	public synchronized void uploadSelected()
	{		
		if(selectedOrders != null && !selectedOrders.isEmpty())
		{
			// start a single thread to upload the items as a single order
			UploadSelectedItemHandler uploadSelectedHandler = new UploadSelectedItemHandler();
			uploadSelectedHandler.start();
		}
		else
		{
			showErrorDialog("Please select at least one order to upload!", "No Orders Selected");
		}	
	}
	
	/**
	 * Runs one autoUpdate pass with console updates on its own thread, queued behind the semaphore
	 * like the poller.
	 */
	public synchronized void manualUpdate()
	{		
		ManualUpdateHandler manualHandler = new ManualUpdateHandler();
		manualHandler.start();
	}
	
	/**
	 * The semaphore shutdown comes first so waiting threads and the poller's next loop test see
	 * running as false. The poller is interrupted only while it sleeps; if it is mid update, it
	 * stops at its next running check. The reference is cleared whenever it was set, so the result
	 * is true on every path.
	 */
	public synchronized boolean stop()
	{
		semaphore.shutdown();
		
		if(processHandler != null)
		{
			if(processHandler.isSleeping())
			{
				processHandler.interrupt();			
			}
		
			processHandler = null;
		}
		
		return (processHandler == null);
	}
	
	/**
	 * Instance-free alias that the phase checks throughout this class use.
	 */
	public static boolean isRunningNow()
	{
		return OrderManager.isRunning();
	}
	
	/**
	 * Returns false when no polling thread was started or stop dropped the reference, even if the
	 * old thread is still finishing.
	 */
	public boolean isProcessAlive()
	{
		boolean processAlive = false;
		
		if(processHandler != null)
		{
			processAlive = processHandler.isAlive();
		}
		
		return processAlive;
	}

	/**
	 * Windows are closed on the Swing event thread: directly when already on it, otherwise through
	 * invokeAndWait, which blocks the caller until closing is done. Interruption and errors from
	 * the closing code are caught and ignored.
	 */
	public void shutdownThreads()
	{
		stop();
		
		if(SwingUtilities.isEventDispatchThread())
		{
			if(monitorWindow != null)
			{
				shutdownMonitor();
			}
				
			if(console != null)
			{
				shutdownConsole();
			}
		}
		else
		{
			Runnable runner = new Runnable()
			{
				public void run()
				{
					if(monitorWindow != null)
					{
						shutdownMonitor();
					}
						
					if(console != null)
					{
						shutdownConsole();
					}
				}
			};
			
			try
			{
				SwingUtilities.invokeAndWait(runner);
			}
			catch (InterruptedException e)
			{ }
			catch (InvocationTargetException e)
			{ }
			
			System.err.println("RETURNING FROM SHUTDOWN THREADS...........");
		}
	}
	
	/**
	 * Does nothing when no console is open.
	 */
	public void pauseConsole()
	{
		if(console != null)
		{
			console.getStatusPanel().pause();
		}
	}
	
	/**
	 * All setup happens in initialize, which replaces the studioSettings argument with the
	 * studio's own settings.
	 */
	public OrderManager(JFrame ownerFrame, Studio studio, StudioSettings studioSettings) 
	{
		this.ownerFrame = ownerFrame;
		
		this.studio = studio;	
		
		this.studioSettings = studioSettings;
		
		initialize();		
	}

	/**
	 * Needs ImageMain.instance to exist, because the lab comes from it. The icons are loaded once
	 * per manager here.
	 */
	private boolean initialize()
	{
		boolean initialized = true;
		
		systemSettings = studio.getSystemSettings();
		
		studioSettings = studio.getStudioSettings();
		
		lab = ImageMain.instance.getLab();
		
		labAccount = new LabAccount(systemSettings);
		
		orderLoader = new OrderLoader(studio, this);
		
		selectedOrders = new ArrayList();
		
		initialized = (orderLoader != null && studio != null && selectedOrders != null);
		
        invalidIcon = IconLoader.loadIcon("icon-manage-order-invalid.png");
        
        yieldedIcon = IconLoader.loadIcon("icon-manage-order-yielded.png");
        
        verifiedIcon = IconLoader.loadIcon("icon-manage-order-verified.png");
        
        moreInfoErrorIcon = IconLoader.loadIcon("icon-manage-order-more-info-error.png");
        
        moreInfoWarningIcon = IconLoader.loadIcon("icon-manage-order-more-info-warning.png");
        
        moreInfoIcon = IconLoader.loadIcon("icon-manage-order-more-info.png");
        
        setupProfileIcon = IconLoader.loadIcon("icon-manage-order-setup-studio-profile.png");
		
		return initialized;
	}
	
	public StudioSettings getStudioSettings()
	{
		return studioSettings;
	}
	
	public Studio getStudio()
	{
		return studio;
	}
	
	/**
	 * Closes the console first so only one window is active. The monitor object is always created,
	 * but it is shown, and started set, only when hasActiveWork finds a positive counter.
	 */
	public boolean startMonitor()
	{		
		boolean monitorStarted = false; 
		
        shutdownConsole();
        
        monitorWindow = new OrderMonitorWindow(this);
        
        if(hasActiveWork())
        {
        	// start the monitor window
        	monitorWindow.showMonitor();
        	started = true;
        }    	
		
		return monitorStarted;
	}

	/**
	 * Drops the reference without stopping updates or closing child windows, unlike
	 * shutdownConsole.
	 */
	public void closeConsole()
	{	
		if(console != null)
		{
			console = null;
		}			
	}
	
	/**
	 * Stops monitoring before closing, then clears the field so getActiveWindow falls back to the
	 * console or to none.
	 */
	private void shutdownMonitor()
	{		
		if(monitorWindow != null)
		{		
			monitorWindow.stopMonitor();
			
			monitorWindow.closeMonitor();
			
			monitorWindow = null;
		}
	}
	
	/**
	 * Stops updates before closing any child window, then drops the console so the next
	 * showConsole builds a new one.
	 */
	private void shutdownConsole()
	{
		if(console != null)
		{
			console.stopUpdates();
			
			if(console.childWindow != null)
			{
				console.closeChildWindow();
			}
			
			console = null;
		}
	}	
	
    /**
     * Builds and configures the console the first time, or again after it was shut down. Setting
     * the minimum, maximum and current size to one pair and disabling resize fixes it at 600 by
     * 500. When called from a load, it opens the settings panel and shows an information message
     * over the console.
     */
    public void showConsole(boolean isFromLoad)
    {
    	// ensure the progress monitor isn't running at the same time as the console
    	shutdownMonitor();	
    	
        if(console == null)
        {
        	console = new OrderConsole(this, ownerFrame);
        	
        	// Setup runs only when the console reports itself initialized; an uninitialized
        	// console is still shown below.
        	if(console != null && console.isInitialized())
        	{
             // initialize the console settings
             console.initSettings();
            
             // preset the window with its internal settings
             console.applySettings();
            
             // force the window size
             console.setDefaultSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
             console.setMinSize(MIN_WIDTH, MIN_HEIGHT);
             console.setMaxSize(MIN_WIDTH, MIN_HEIGHT);
             console.setSize(MIN_WIDTH, MIN_HEIGHT);
             console.setResizable(false);
             console.finishSetup();
        	}
        }        
        
        if(console != null)
        {       
        	if(isFromLoad)
        	{
        		console.showSettings();
        	}
        	
        	console.setVisible(true);

        	console.toFront();
        	
        	started = true;
        	
            if(isFromLoad)    		
        	{
        		DialogUtils.showMessage((Component) console, "<html>" +
        				"Congratulations, you have successfully enabled Storefront Order<br>" +
        				"Automation! For your convenience, the tool's console has been<br>" +
        				"opened for you automatically. Please take a minute and review additional<br>" +
        				"settings for the tool, which have also been opened, and can be found<br>" +
        				"on the right-hand side of the console.", 
        				"Storefront Order Automation Configuration", JOptionPane.INFORMATION_MESSAGE);
        	}
        }		
    }	    
    
    /**
     * The dialog is parented to the console's view component, so a console must exist when this is
     * called. Returns true only when the user confirms.
     */
    protected boolean showErrorDialog(String errorMessage, String title)
    {
        boolean yes = false;
        
        MessageDialog dialog = null;
        
        // allow the dialog to center appropriately by displaying it over the console window
        dialog = new MessageDialog(null, console.getView().getComponent(), errorMessage, title);
        
        if(dialog != null)
        {
        	dialog.showDialog();
        }
        
        if(dialog != null && dialog.isConfirmed())
        {
        	yes = true;
        }        
        
        return yes;
    }    
    
	public SystemSettings getSystemSettings()
	{
		return systemSettings;
	}

	public LabAccount getLabAccount()
	{
		return labAccount;
	}	
	
	public int getLoadCount()
	{
		return loadCount;
	}

	/**
	 * Throws before counting once running is false. On the first load with no window shown,
	 * loadCount becomes 1, so hasActiveWork inside startMonitor is true and the monitor opens.
	 */
	public void beginLoad() throws ForcedExitException
	{
		if(!isRunningNow())
		{
			throw new ForcedExitException("Forcefully Exiting Storefront Storefront Order Automation...");					
		}
		
		loadCount++;		
		
		if(!started && loadCount == 1)
		{		
			started = startMonitor();
		}
	}

	public int getSelectCount()
	{
		return selectCount;
	}
	
	/**
	 * Throws once running is false, which aborts processOrder before its refresh.
	 */
	public void incrementSelect() throws ForcedExitException
	{
		if(!isRunningNow())
		{
			throw new ForcedExitException("Forcefully Exiting Storefront Storefront Order Automation...");					
		}
		
		selectCount++;
	}

	public int getImportCount()
	{
		return importCount;
	}
	
	public void incrementImport(int newImportCount)
		throws ForcedExitException
	{
		importCount++;
	}	
	
	/**
	 * Returns true when any of the four counters is positive. For example, loadCount 1 with the
	 * rest at 0 gives one active item and true.
	 */
	private boolean hasActiveWork()
	{
		boolean busy = false;
		
		int activeWorkCount = 0;
		
		if(getLoadCount() > 0)
		{
			activeWorkCount++;
		}
	
		if(getPendingUploads() > 0)
		{
			activeWorkCount++;
		}
		
		if(getSelectCount() > 0)
		{
			activeWorkCount++;
		}			
		
		if(getImportCount() > 0)
		{
			activeWorkCount++;
		}
		
		busy = (activeWorkCount > 0);
		
		return busy;
	}		
	
	public OrderLoader getOrderLoader()
	{
		return orderLoader;		
	}
	
	public int getPendingUploads()
	{
		return pendingUploads;
	}
	
	/**
	 * Refreshes the active window only when the value changes, and that refresh can throw
	 * ForcedExitException. For example, going from 3 to 3 does nothing and going from 3 to 5
	 * refreshes.
	 */
	public void setPendingUploads(int newPendingUploads) throws ForcedExitException
	{
		int priorPendingUploads = pendingUploads;
		
		pendingUploads = newPendingUploads;
		
		if(pendingUploads != priorPendingUploads)
		{					
			refreshWindow();
		}		
	}	

	/**
	 * Returns the live map, or null before the first loadAcceptedLabs call.
	 */
	public Map getLabAcceptCounts()
	{
		return labAcceptCounts;
	}
	
	/**
	 * Rejects null and any order already present by equals, and returns true only when the list
	 * grew.
	 */
	public boolean addSelected(StudioAccountOrder accountOrder)
	{
		boolean added = false;
		
		if(accountOrder != null && accountOrder instanceof StudioAccountOrder)
		{
			if(selectedOrders != null && !selectedOrders.contains(accountOrder))
			{								
				added = selectedOrders.add(accountOrder);								
			}
		}		
		
		return added;
	}
	
	/**
	 * Removes one matching order; returns false for null or when the order is absent.
	 */
	public boolean removeSelected(StudioAccountOrder accountOrder)
	{
		boolean removed = false;
		
		if(accountOrder != null && accountOrder instanceof StudioAccountOrder)
		{
			if(selectedOrders != null && selectedOrders.contains(accountOrder))
			{								
				removed = selectedOrders.remove(accountOrder);								
			}
		}
		
		return removed;
	}	
	
	public boolean isSelected(StudioAccountOrder accountOrder)
	{
		boolean selected = false;
		
		if(accountOrder != null && accountOrder instanceof StudioAccountOrder)
		{
			if(selectedOrders != null && selectedOrders.contains(accountOrder))
			{								
				selected = true;								
			}
		}
		
		return selected;		
	}	
	
	/**
	 * Lets callers test for queued orders without touching the list.
	 */
	public boolean hasSelected()
	{
		boolean anySelected = false;
		
		if(selectedOrders != null)
		{
			anySelected = (selectedOrders.size() > 0);
		}
		
		return anySelected;		
	}	
	
	/**
	 * Runs one polling round. Lab counts are refreshed first, and network or number errors there
	 * are printed and ignored so that orders still load. Running is rechecked between phases, so a
	 * stop turns the next check into ForcedExitException for the calling thread.
	 */
	public void autoUpdate(boolean run, boolean updateConsole) throws ForcedExitException
	{		
		try
		{
			loadAcceptedLabs();
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		if(!isRunningNow())
		{
			throw new ForcedExitException("Forcefully Exiting Storefront Storefront Order Automation...");					
		}		
		
		orderLoader.loadOrders(run, updateConsole);			
		
		if(!isRunningNow())
		{
			throw new ForcedExitException("Forcefully Exiting Storefront Storefront Order Automation...");					
		}		
		
		ArrayList readyOrders = new ArrayList();
		
		ArrayList uploadOrders = new ArrayList();
		
		StudioAccountOrder item = null;
		
		// Parsed through Boolean, so any value other than a case-insensitive true, including null,
		// disables auto upload.
		boolean autoUpload = new Boolean(OrderSettings.get("is-auto-upload-enabled")).booleanValue();
		
		// make one pass to the order items to complete/import any that are still in action
		for(Object entry : orderLoader.getOrders().values())
		{
			// Orders already completed or cancelled are skipped untouched. Every other order ends
			// this pass queued for upload, collected as ready, or saved.
			item = (StudioAccountOrder) entry;
			
			if(!item.isCompleted() && !item.isCancelled())
			{
				if(item.isValid())
				{
					// An upload already in progress is resumed in state 4 without counting a
					// retry.
					if(autoUpload && item.isUploadInProgress())
					{														
						// continue the upload process
						item.setState(4);
						
						uploadOrders.add(item);											
					}
					else if(autoUpload && item.isExported() && item.hasError("Internet Connection Could Not be Established"))
					{
						// prepare to retry the upload
						if(!item.hasReachedMaxRetries())
						{					
							// Only exported orders whose last error is the connection message that
							// onUploadFailed records get here. Each retry adds one to the count;
							// once hasReachedMaxRetries is true, the order is only saved.
							item.incrementRetryCount();
							
							item.setState(4);
							
							uploadOrders.add(item);
						}
						else // we have reached our max retries
						{
							item.save();
						}
					}
					else if(item.isReadyToExport() && !item.isExported())
					{
						// Ready orders that are not yet exported are exported in the next loop,
						// not here.
						readyOrders.add(item);
					}
					else
					{
						item.save();
					}
				}
				else
				{
					item.save();
				}
			}
		}
		
		if(!isRunningNow())
		{
			throw new ForcedExitException("Forcefully Exiting Storefront Storefront Order Automation...");					
		}
		
		// Each ready order goes through processOrder. With auto upload on, only orders exported
		// without an existing upload and under the retry limit are queued. With it off, the window
		// is refreshed after each export.
		if(readyOrders != null && readyOrders.size() > 0)
		{
			boolean imported = false;
			
			// process any ready orders
			for(int x=0; x < readyOrders.size(); x++)
			{
				item = (StudioAccountOrder)readyOrders.get(x);
				
				// prepare the order for upload (this could be a very resource intensive task
				// which would impact the UI)
				imported = this.processOrder(item);
				
				if(imported)
				{
					if(autoUpload)
					{
						// An order that already has an upload is neither queued nor saved in this
						// branch.
						if(item.getExistingUpload() == null)
						{
							// send it off to get uploaded
							if(!item.hasReachedMaxRetries())
							{
								item.setState(4);
								
								uploadOrders.add(item);
							}
							else
							{
								item.save();
							}								
						}
					}
					else
					{
						refreshWindow();
					}					
				}
			}
		}
		
		if(!isRunningNow())
		{
			throw new ForcedExitException("Forcefully Exiting Storefront Storefront Order Automation...");					
		}		
		
		// Queued orders join the shared selection through addSelected, which drops duplicates, and
		// then the upload thread starts. That thread blocks on the semaphore, so when the poller
		// or manual updater is running autoUpdate, the upload begins only after this round
		// releases the gate.
		if(uploadOrders != null && uploadOrders.size() > 0)
		{
			StudioAccountOrder order = null;
			
			for(int x = 0; x < uploadOrders.size(); x++)
			{
				order = (StudioAccountOrder) uploadOrders.get(x);				
								
				// prepare the order for upload
				addSelected(order);
			}
			
			// update the listeners
			
			refreshWindow();	
			
			UploadSelectedItemHandler uploadSelectedHandler = new UploadSelectedItemHandler();
			uploadSelectedHandler.start();	
		}
	}
	
	/**
	 * The service reply is a list whose first element must be accept, and each later element is an
	 * id=count string. For each entry a lab token is requested; an accepted, non-empty token is
	 * stored in labAcceptCounts with that count, replacing any earlier entry. The count is added
	 * to the total whether or not a token came back, and the total becomes pendingUploads.
	 */
	public void loadAcceptedLabs() throws IOException, NumberFormatException, UnknownHostException, ForcedExitException
	{
		if(!isRunningNow())
		{
			throw new ForcedExitException("Forcefully Exiting Storefront Storefront Order Automation...");					
		}
		
		if(labAcceptCounts == null)
			labAcceptCounts = new HashMap();
		
		ArrayList acceptedLabs = WebAlbumService.getAcceptedLabs(systemSettings.getAccountId(), RegistrationManager2.getRegistrationCode());

        if("accept".equals(acceptedLabs.get(0)))
        {
            int orderCount = 0;
            
            for(int x = 1; x < acceptedLabs.size(); x++)
            {
            	String accountInfo = (String) acceptedLabs.get(x);
            	
            	// StringTokenizer drops empty tokens, so =5 yields the single token 5, which is
            	// taken as the id, and the entry is then skipped for lacking a count.
            	StringTokenizer tokenizer = new StringTokenizer(accountInfo, "=");
            	
            	LabInfo info = new LabInfo();
            	
            	// An entry with nothing on a side of the "=" ("", "7=") is skipped below.
            	String tempLabId = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
            	
            	if(tempLabId != null && !"".equals(tempLabId))
	            		info.labId = tempLabId;
            	else
            		continue;
            	
            	
            	String tempCount = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
            	
            	if(tempCount != null && !"".equals(tempCount))
            		info.labCount = tempCount;
            	else
            		continue;
            	
            	// Makes one token request per valid lab entry, on this thread.
            	ArrayList labConfirmation = HttpUtil.requestLabToken(tempLabId);
            	
                if("accept".equals(labConfirmation.get(0)))
                {
                	String tempToken = (String) labConfirmation.get(1);

                	if(tempToken != null && !"".equals(tempToken))
                	{
                		if(labAcceptCounts.containsKey(tempToken))
                			labAcceptCounts.remove(tempToken);
                		
                		info.labToken = tempToken;
                		
	                	labAcceptCounts.put(tempToken, tempCount);
                	}
                }
                
                // A count that is not a whole number throws NumberFormatException out of this
                // method, which stops the loop and leaves pendingUploads unchanged. Example:
                // entries 12=3 and 9=4 give a total of 7.
                orderCount += Integer.valueOf(tempCount).intValue();            	
            }  

    		setPendingUploads(orderCount);			            
        }			
	}
	
	/**
	 * Acts only on orders in state 2 and moves them to state 3 first, so a second call on the same
	 * order returns false. Each failing step records an error where it has one, saves the order
	 * and returns false. Success needs a mapping with a project, a prepared order without product
	 * errors, a confirmed connection for the order id and an order activity entry.
	 */
	public boolean processOrder(StudioAccountOrder order) throws ForcedExitException
	{
		boolean exported = false;
		
		if(order.getState() == 2)
		{
			order.setState(3);
			
			// The mapping is loaded lazily. Any exception while loading saves the order and aborts
			// without recording an error message.
			if(order.getMapping() == null || order.getMapping().getProject() == null)
			{
				try
				{
					order.loadMapping();				
				}
				catch(Exception exception) 
				{
					order.save();
					return false;
				}
			}
			
			if(order.getMapping() == null || order.getMapping().getProject() == null)
			{
				// failed to export the order, inform the user of the reason
				order.setError("Project Not Found", true);
				
				order.save();
				
				return false;
			}
			
			WebAlbumOrder webAlbumOrder = null;
				
			try
			{
				webAlbumOrder = new WebAlbumOrder(order.getOrderNumber(), order.getOrderDetails(), order.getMapping());
				
				// A null from prepareOrder, or either product error on the order, ends the export
				// before any online step.
				if(webAlbumOrder.prepareOrder(order) == null)
				{
					order.save();

					return false;
				}
				
				if(order.hasError("No Standard Products Ordered") || order.hasError("No Products were Found for This Order"))
				{
					order.save();

					return false;
				}							
			}
			catch(WebAlbumOrderBase.OrderIncomplete oe)
			{
				order.setError(oe.reason, true);
				
				order.save();
				
				return false;
			}
			
			try
			{
				webAlbumOrder.notifyChanged();
				
				if(webAlbumOrder == null)
				{					
					order.save();
					
					return false;				
				}
			}
			catch(WebAlbumOrderBase.OrderIncomplete oe)
			{
				order.setError(oe.reason, true);
				
				order.save();
				
				return false;
			}							
			
			try
			{
				// The order is marked processed and counted only after verifyConnection returns.
				// Any exception in this block is reported as a failure to mark the order processed
				// online.
				WebAlbumOrder.verifyConnection(new String[]{order.getWebAlbumOrderId()});
				
				order.setProcessed(true);
				
				incrementSelect();								
				refreshWindow();
				
				// the order was set to be processed, and WebAlbum order was marked as processed
				exported = true;
			}
			catch(Exception pe)
			{
				// failed to change the status of the order, inform the user of the reason
				order.setError("Problem Setting the Order to 'Processed' Online", true);
				
				order.save();
				
				return false;
			}
			
			// Runs after the order is already marked processed and counted, so a failure here
			// leaves those changes in place while the method returns false.
			if(!studio.getSystemSettings().getOrderActivity().addOrder(order, order.getStore().getOrderKey()))
			{
				// problem adding the order to the Order Manager pending
				order.setError("Problem Adding the Order to the Order Activity", true);
				
				order.save();
				
				return false;						
			}							
		}

		return exported;
	}
	
	/**
	 * Merchandise stores get a MerchandiseImporter, which needs the data to be the
	 * MerchandiseOrderData that uploadOrder builds for them; other stores get an OrderImporter.
	 * Each importer reports back to this manager as its upload listener.
	 */
	public void importOrder(StudioAccountOrder accountOrder, File orderContainer, OrderData orderData)
	{
		// mark that we are now having problems importing the files for an upload
		accountOrder.setError("Problem Importing Order into LP Digital Studio", false);
		
		if(accountOrder.getStore().isMerchandiseStore())
		{
			// begin the merchandise import process
			MerchandiseImporter miller = new MerchandiseImporter(lab, console, orderContainer, (MerchandiseOrderData) orderData, accountOrder);
			
			miller.setUploadListener(this);
			
			miller.start();
		}
		else
		{
			// begin the import process
			OrderImporter importer = new OrderImporter(lab, console, orderContainer, accountOrder);
			
			importer.setUploadListener(this);
	
		    importer.start();		
		}
	}	
	
	/**
	 * The console wins when both windows are showing; the result is null when neither is visible.
	 */
	public Window getActiveWindow()
	{
		Window active = null;
		
		if(console != null && console.isShowing())
		{
			active = console;
		}
		else if(monitorWindow != null && monitorWindow.isShowing())
		{
			active = monitorWindow;			
		}		
		
		return active;
	}
	
	/**
	 * Throws once running is false, which is how most steps of an update notice a stop. A JDialog
	 * is cast to RefreshableDialog and anything else to RefreshableFrame, so the active window
	 * must implement the matching interface.
	 */
	public void refreshWindow() throws ForcedExitException
	{	
		if(!isRunningNow())
		{
			throw new ForcedExitException("Forcefully Exiting Storefront Storefront Order Automation...");					
		}
		
		Window activeWindow = null;
		
		if((activeWindow = getActiveWindow()) != null)
		{
			if(activeWindow instanceof JDialog)
			{
				((RefreshableDialog) activeWindow).refresh();
			}
			else
			{
				((RefreshableFrame) activeWindow).refresh();
			}
		}	
	}		
	
	/**
	 * Uploads a fixed list of orders one at a time on the calling thread and receives the
	 * uploader's file callbacks. ordersByRequest links each OrderData it builds back to its order
	 * so the callbacks can find it.
	 */
	class AutoUploadHandler implements OrderUploader.OrderFileListener
	{
		List orders;
		
		boolean autoUpload;
		
		Map ordersByRequest = null;
		
		AutoUploadHandler(List accountOrders, boolean autoUploadOrders)
		{
			orders = accountOrders;
			
			autoUpload = autoUploadOrders;			
			
			ordersByRequest = new HashMap();
		}

		/**
		 * Each order moves to state 5 before uploadOrder, which refuses any other state. A
		 * ForcedExitException gives the current order an import error, saves it and leaves the
		 * rest of the list untouched.
		 */
		public void uploadAll()
		{
			if(!isRunningNow())
			{
				return;					
			}
			
			StudioAccountOrder order = null;
			
			for(int x = 0; x < orders.size(); x++)
			{
				order = (StudioAccountOrder) orders.get(x);				
				
				// upload the order
				try
				{
					order.setState(5);					
					refreshWindow();
					
					uploadOrder(order);
				}
				catch(ForcedExitException ce)
				{					
					order.setError("Problem Importing Order into LP Digital Studio", true);					
					order.save();
					
					return;
				}
			}
		}		
		
		/**
		 * Builds request data from the lab account plus the upload flag, then chooses the
		 * merchandise or standard data and uploader by store type. The order is registered in
		 * ordersByRequest before the upload starts. Calling run() directly means the upload
		 * proceeds on this thread, not a new one.
		 */
		private void uploadOrder(StudioAccountOrder accountOrder) throws ForcedExitException
		{
			OrderData orderData = null;	

			if(accountOrder != null && accountOrder.getState() == 5)
			{
				Map requestData = new HashMap();
				
				// Each value is compared to the empty string, so empty fields are left out of the
				// request.
				if(!"".equals(labAccount.getAccountNumber()))
					requestData.put("Account Number", labAccount.getAccountNumber());

				if(!"".equals(labAccount.getPassword()))
					requestData.put("lab-account-password", labAccount.getPassword());

				if(!"".equals(labAccount.getEmailAddress()))
					requestData.put("Email Address", labAccount.getEmailAddress());

				if(!"".equals(AppSettings.getStudioContactName()))
					requestData.put("Studio Contact Name", AppSettings.getStudioContactName());	    			

				if(!"".equals(labAccount.getPhoneNumber()))
					requestData.put("Phone number", labAccount.getPhoneNumber());

				if(!"".equals(labAccount.getStudioName()))
					requestData.put("Studio Name", labAccount.getStudioName());

				requestData.put("upload", String.valueOf(true));	    			
				
				if(accountOrder.getStore().isMerchandiseStore())
				{
					orderData = new MerchandiseOrderData(requestData);
				}
				else
				{
					orderData = new OrderData(requestData);
				}
				
				// Shipping details are copied only when drop shipping is enabled both in settings
				// and on the store; otherwise drop ship is turned off on the request.
				if(new Boolean(OrderSettings.get("is-drop-shipping-enabled")).booleanValue() && accountOrder.getStore().isDropShipEnabled())
				{
					orderData.setEnabled(true);
					orderData.setDescription(accountOrder.getShippingInfo().getDescription());
					orderData.setLabel(accountOrder.getShippingInfo().getLabel());
					orderData.setName(accountOrder.getShippingInfo().getName());
					orderData.setReference(accountOrder.getShippingInfo().getReference());
					orderData.setStatus(accountOrder.getShippingInfo().getStatus());
				}
				else
				{
					orderData.setEnabled(false);
				}
				
				// Merchandise requests always carry empty notes.
				if(accountOrder.getStore().isMerchandiseStore())
				{
					orderData.setNotes("");
				}
				else
				{
					orderData.setNotes(accountOrder.getNotes());
				}
				
				if(!isRunningNow())
				{
					throw new ForcedExitException("Forcefully Exiting Storefront Storefront Order Automation...");
				}				
				
				OrderUploader orderUploader = null;
				
				if(accountOrder.getStore().isMerchandiseStore())
				{
					orderUploader = new MerchandiseOrderUploader(ImageMain.instance, true, (MerchandiseOrderData) orderData, console);
				}
				else
				{
					orderUploader = new OrderUploader(ImageMain.instance, accountOrder.getMapping().getProject(), true, orderData, console, accountOrder.getExistingUpload(), false);
				}
				
				// A stop after the uploader is built saves the order before throwing, so its
				// current state is kept.
				if(!isRunningNow())
				{				
					accountOrder.save();
					throw new ForcedExitException("Forcefully Exiting Storefront Storefront Order Automation...");
				}				

				// hook the uploader into catching success or failure
				orderUploader.setOrderFileListener(this);
				
				// add the upload request into a map, for later retrieval from the orderUploader hook
				ordersByRequest.put(orderData, accountOrder);
				
				// begin the upload
				orderUploader.run();				
			}
		}
		
		/**
		 * Finds the order by the OrderData the uploader reports; an unknown request only refreshes
		 * the window. A connection failure also adds a retry and records the message that
		 * autoUpdate later checks to retry. Other listed codes each record their own message, and
		 * unlisted codes record nothing before the save. The entry stays in ordersByRequest.
		 */
		public void onUploadFailed(int failedReason, OrderData orderData)
		{
			StudioAccountOrder order = null;
			
			System.err.println("UPLOAD FAILED1: " + failedReason + " " + ordersByRequest.get(orderData));
			
			if(ordersByRequest.containsKey(orderData))
			{
				System.err.println("UPLOAD FAILED2: " + failedReason + " " + ordersByRequest.get(orderData));
				order = (StudioAccountOrder) ordersByRequest.get(orderData);
			}
			
			if(order != null)
			{
				// record the reason of the failure on the order
				if(OrderUploader.NO_CONNECTION == failedReason)
				{
					order.incrementRetryCount();					
					
					order.setError("Internet Connection Could Not be Established", true);
				}					
				else if (OrderUploader.MISSING_IMAGES == failedReason)
					order.setError("Missing High Resolution Images", true);
				else if (2 == failedReason)
					order.setError("Problem Importing Order into LP Digital Studio", true);
				else if(4 == failedReason)
					order.setError("Corrupt Images were Found in this Order", true);
				else if(5 == failedReason)
					order.setError("Original Image Size has Changed", true);
				else if(6 == failedReason)
					order.setError("There was an Error Adding Credit Card Info to the Order", true);
				else if(7 == failedReason)
					order.setError("Could not Connect to Your Lab", true);
				
				order.save();
			}
			
			try
			{
				refreshWindow();
			}
			catch(ForcedExitException ce)
			{
				ce.printStackTrace();
			}
		}
		
		/**
		 * Hands the produced container to importOrder, then drops the mapping so the request is
		 * not matched again.
		 */
		public void onUploadSucceeded(File orderContainer, OrderData orderData)
		{
			StudioAccountOrder order = null;
			
			if(ordersByRequest.containsKey(orderData))
			{
				order = (StudioAccountOrder) ordersByRequest.get(orderData);
			}
			
			if(order != null)
			{			
				// import the order into the studio
				importOrder(order, orderContainer, orderData);
			}
			
			ordersByRequest.remove(orderData);
		}
		
	}

	/**
	 * Filled once per entry by loadAcceptedLabs; only labAcceptCounts keeps anything after the
	 * loop.
	 */
	class LabInfo
	{
		public String labId = "";
		
		public String labToken = "";
		
		public String labCount = "";
		
	}	
	
	/**
	 * Both entry points start the same logger thread, which waits on the semaphore before
	 * recording the result.
	 */
	public void logUploadCompletion(boolean accepted, StudioAccountOrder item)
	{
		 UploadCompleteLogger logger = new UploadCompleteLogger(accepted, item);
		 logger.start();		
	}

	public void logUploadCompletionRetry(boolean accepted, StudioAccountOrder item)
	{
		 UploadCompleteLogger logger = new UploadCompleteLogger(accepted, item);
		 logger.start();			
	}
	
	/**
	 * A daemon at lowest priority, so it does not keep the JVM running. A forced exit or
	 * interruption clears the shared running flag, which stops every worker.
	 */
	class UploadSelectedItemHandler extends Thread
	{
		UploadSelectedItemHandler()
		{
			super("OM Order Builder");

			setDaemon(true);
			
			setPriority(Thread.MIN_PRIORITY);
		}
		
		public void run()
		{
			if(isRunningFlag())
			{
				try
				{
					try
					{
						// release sits in finally so the gate reopens even when the build fails.
						semaphore.acquire();
							
						buildAndUpload();
					}
					finally
					{
						semaphore.release();
					}
				}
				catch(ForcedExitException e)
				{
					OrderManager.setRunning(false);
					return;
				}
				catch (InterruptedException e)
				{
					OrderManager.setRunning(false);
					return;
				}
			}
		}	
		
		/**
		 * Snapshots and clears the selection first, so orders selected during the upload wait for
		 * the next batch. Only exported orders go on: those without an upload are reset to state 3
		 * and kept when prepareUpload succeeds, and those with one go straight through. The rest
		 * are saved and dropped, and every kept order is set to state 4 and uploaded in list
		 * order.
		 */
		private void buildAndUpload()
		{
			StudioAccountOrder[] selectedArray;
			
			try
			{
				selectedArray = new StudioAccountOrder[selectedOrders.size()];
				
				Object[] listElements = selectedOrders.toArray();
				
				// clear the selected elements
				selectedOrders.clear();
				
				StudioAccountOrder item = null;
				
				ArrayList orders = new ArrayList();
				
				for(int x = 0; x < listElements.length; x++)
				{
					item = (StudioAccountOrder) listElements[x];					
					
					if(item.isExported())
					{
						if(item.getExistingUpload() == null)
						{
							item.setState(3);
							
							if(item.prepareUpload())
								orders.add(item);
						}
						else
						{
							orders.add(item);
						}
					}
					else
					{
						item.save();
					}
				}
				
				if(orders != null && orders.size() > 0)
				{
					// make sure the items are selected and entered into the auto uploader
					for(Object order : orders)
					{
						((StudioAccountOrder) order).setState(4);
					}					
					
					try
					{
						refreshWindow();
					}
					catch (ForcedExitException ex)
					{
						// we do not continue
						
						return;
					}
					
					AutoUploadHandler autoUploader = new AutoUploadHandler(orders, true);
					
					autoUploader.uploadAll();					
				}
			
			}
			catch(ForcedExitException ce)
			{
				ce.printStackTrace();
				
				return;
			}								
		}
	}
	
	/**
	 * Records an upload outcome under the semaphore, off the caller's thread.
	 */
	class UploadCompleteLogger extends Thread
	{
		private boolean succeeded;
		private StudioAccountOrder order;
		
		UploadCompleteLogger(boolean accepted, StudioAccountOrder item)
		{
			super("OM Update Logger");

			succeeded = accepted;
			
			order = item;
			
			setDaemon(true);
			setPriority(Thread.MIN_PRIORITY);
		}
		
		public void run()
		{
			if(isRunningFlag())
			{
				try
				{
					try
					{
						semaphore.acquire();
							
						logResult();
					}
					finally
					{
						semaphore.release();
					}
				}
				catch(ForcedExitException e)
				{
					OrderManager.setRunning(false);
					return;
				}
				catch (InterruptedException e)
				{
					OrderManager.setRunning(false);
					return;
				}
			}
		}	
		
		/**
		 * On success the connection error is recorded with a false flag, the order is marked
		 * uploaded and added to the store history, then importCount grows and the order is saved.
		 * A history failure is recorded but does not stop these steps, while a stop during the
		 * refresh skips the count and the save. On failure the order is only saved and its own
		 * manager's window refreshed.
		 */
		private void logResult()
		{
			if(succeeded)
			{									
				try
				{
					order.setError("Internet Connection Could Not be Established", false);
					
					order.setUploaded(true);

					if(!order.getStore().getOrderHistory().addEntry(order.getStore().getOrderKey()))
					{
						// problem adding the order to the Order Manager pending
						order.setError("Problem Adding the Order to the Order Activity", true);	
					}	
					
					refreshWindow();
					
					// inform the user that the order upload process has completed
					incrementImport(getImportCount() + 1);
					
					order.save();
				}
				catch (ForcedExitException ex)
				{
					ex.printStackTrace();
				}									
			}
			else
			{			
				// upload failed, notify the user

				System.err.println("\t\t######################### UPLOAD FAILED <<<<<<<<<<<<<<<<  " + order);
				
				try
				{
					order.save();
					
					order.getOrderManager().refreshWindow();
				}
				catch (ForcedExitException ex)
				{
					ex.printStackTrace();
				}	
						
			}			
			
		}
		
	}
	
	/**
	 * Follows the same lifecycle as the upload thread, but refreshes the window after the update
	 * inside the same locked section.
	 */
	class ManualUpdateHandler extends Thread
	{
		ManualUpdateHandler()
		{
			super("OM Manual Updater");

			setDaemon(true);
			
			setPriority(Thread.MIN_PRIORITY);
		}
		
		public void run()
		{
			if(isRunningFlag())
			{
				try
				{
					try
					{
						semaphore.acquire();
							
						autoUpdate(true, true);

						refreshWindow();
					}
					finally
					{
						semaphore.release();
					}
				}
				catch(ForcedExitException e)
				{
					OrderManager.setRunning(false);
					return;
				}
				catch (InterruptedException e)
				{
					OrderManager.setRunning(false);
					return;
				}			
			}
		}	
	}	
	
	/**
	 * Each round holds the semaphore for one autoUpdate without console updates, then sleeps
	 * outside it so other workers can run. The loop ends when running is false, on a forced exit,
	 * or when stop interrupts the sleep.
	 */
	class OrderManagementProcessHandler extends Thread
	{
		private boolean inSleep = false;
		
		// creation time of this handler in milliseconds
		long lastRunMillis = 0;
		
		OrderManagementProcessHandler()
		{
			super("OM Auto Updater");
			
			setDaemon(true);
			
			setPriority(Thread.MIN_PRIORITY);
			
			lastRunMillis = System.currentTimeMillis();
		}

		/**
		 * Lets stop interrupt the thread only while it sleeps, so an update in progress is never
		 * interrupted by stop.
		 */
		public synchronized boolean isSleeping()
		{
			return inSleep;
		}
		
		public void run()
		{
			while(isRunningFlag())
			{			
				try
				{
					try
					{
						semaphore.acquire();
						
						autoUpdate(true, false);
					}
					finally
					{
						semaphore.release();
					}
				}
				catch(ForcedExitException e)
				{
					OrderManager.setRunning(false);
					return;
				}
				catch (InterruptedException e)
				{
					OrderManager.setRunning(false);
					return;
				}			
				
				try
				{
					// inSleep covers only the sleep. An interrupt there ends the thread without
					// clearing running.
					this.inSleep = true;
					// wait before the next update round
					Thread.sleep(POLL_INTERVAL_SECONDS * 1000);
					
					this.inSleep = false;
				}
				catch (InterruptedException e)
				{
					return;
				}			
			}
		}
		
	}	
	
	/**
	 * Package-level setter used by the semaphore and the worker threads; unlike isRunning, it
	 * takes no lock.
	 */
	static void setRunning(boolean newRunning)
	{
		running = newRunning;
	}
	
	static boolean isRunningFlag()
	{
		return running;
	}
}
