/*
 * Plugin that registers integration processors for Mojarra JSF classes, and for a few portlet
 * bridge and Jandex annotation provider classes, keyed by fully qualified class name.
 * Configuration is read once into static fields when the class initializes. NOCACHE then decides
 * in preinit whether the facelet cache processors are registered. checkDependencies ties the
 * plugin to the presence of Mojarra's WebConfiguration class, and the remaining methods return
 * fixed descriptive metadata.
 */
package org.zeroturnaround.jrebel.mojarra;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.mojarra.cbp.AnnotationManagerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.AnnotationScannerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ApplicationAssociateCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ApplicationImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.BaseWebConfigResourceProviderCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.BeanBuilderCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.BeanManagerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ClassFileCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ClasspathCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ClientSideStateHelperCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ConfigManagerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ConfigureListenerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.DefaultFaceletCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.DefaultFaceletCacheCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.DefaultFaceletFactoryCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.FaceletTaglibConfigProcessorCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.FaceletViewHandlingStrategyCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.FlowDiscoveryCDIExtensionCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.FlowHandlerImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.InitFacesContextCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.LifecycleImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ManagedBeanConfigHandlerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.MetaInfFaceletTaglibraryConfigProviderCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.NamedEventConfigHandlerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.NavigationConfigProcessorCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.NavigationHandlerImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.NoCacheCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.PerformDeferredFlowProcessingCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.PostConstructApplicationListenerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ProvideMetadataToAnnotationScanTaskCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.RecordCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.RenderKitFactoryImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.SingleAfterBeanDiscoveryCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.WebConfigurationCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.jboss.JandexAnnotationProviderCBP;

public class MojarraPlugin implements Plugin {

	public static final String PRODUCT_PREFIX_MOJARRA = "Mojarra";

	/**
	 * Defaults to true. It is true when the property is unset, and otherwise takes the property's
	 * boolean value, so setting rebel.mojarra.scan=false gives false.
	 */
	public static final boolean ANNOTATION_SCAN = ConfigurationFactory.getInstance().getProperty("rebel.mojarra.scan") == null || ConfigurationFactory.getInstance().getBoolean("rebel.mojarra.scan");

	/**
	 * Same defaulting as ANNOTATION_SCAN. preinit reads it to decide whether the three facelet
	 * cache processors are registered.
	 */
	public static final boolean NOCACHE = ConfigurationFactory.getInstance().getProperty("rebel.mojarra.nocache") == null || ConfigurationFactory.getInstance().getBoolean("rebel.mojarra.nocache");

	/**
	 * Declared before the static block. Static fields initialize in textual order, so the set
	 * already exists when the block calls addAll on it.
	 */
	public static final Set<String> VETOED_BEAN_CLASSES = new HashSet<String>();

	/**
	 * Blank final assigned only in the static block. Unlike the two flags above, it is not
	 * defaulted to true when unset; it is taken straight from getBoolean.
	 */
	public static final boolean POSTCONSTRUCT_ENABLED;

	/**
	 * Not final, so its starting value of 1 can be reassigned by any class at run time.
	 */
	public static Integer REFRESH_PERIOD_SEC = 1;

    /**
     * Property keys are compile-time constants, so the static block can use them regardless of
     * where they are declared.
     */
    public static final String PROPERTY_POSTCONSTRUCT = "rebel.mojarra.postconstruct";

    public static final String PROPERTY_VETOED_CLASSES = "rebel.mojarra.reload.vetoed_classes";

	static {
            // Runs once at class load, so these properties are read a single time.
            Configuration config = ConfigurationFactory.getInstance();
            POSTCONSTRUCT_ENABLED = config.getBoolean(PROPERTY_POSTCONSTRUCT);
            String vetoedClasses = config.getProperty(PROPERTY_VETOED_CLASSES);
            if (vetoedClasses != null) {
                // Splits on commas without trimming. "a.B,c.D" adds a.B and c.D, but "a.B, c.D"
                // keeps the space in " c.D". An empty value adds one empty string, and repeated
                // names collapse in the set.
                VETOED_BEAN_CLASSES.addAll(Arrays.asList(vetoedClasses.split(",")));
            }
	}

	@Override
	public void preinit() {
		// Every registration below, except the Jandex one, uses this plugin's own class loader.
		ClassLoader cl = MojarraPlugin.class.getClassLoader();
		Integration integration = IntegrationFactory.getInstance();

		// Each call pairs one fully qualified class name, or an array of names, with a fresh
		// processor instance.
		integration.addIntegrationProcessor(cl, "com.sun.faces.config.WebConfiguration", new WebConfigurationCBP());

		integration.addIntegrationProcessor(cl,	"com.sun.faces.application.ApplicationAssociate", new ApplicationAssociateCBP());
		integration.addIntegrationProcessor(cl, "com.sun.faces.mgbean.BeanBuilder", new BeanBuilderCBP());
		integration.addIntegrationProcessor(cl, "com.sun.faces.mgbean.BeanManager", new BeanManagerCBP());
		integration.addIntegrationProcessor(cl, "com.sun.faces.application.annotation.ManagedBeanConfigHandler", new ManagedBeanConfigHandlerCBP());
		integration.addIntegrationProcessor(cl, "com.sun.faces.config.ConfigManager", new ConfigManagerCBP());
		integration.addIntegrationProcessor(cl, "com.sun.faces.lifecycle.LifecycleImpl", new LifecycleImplCBP());
		integration.addIntegrationProcessor(cl,	"com.sun.faces.renderkit.RenderKitFactoryImpl", new RenderKitFactoryImplCBP());

		integration.addIntegrationProcessor(cl, "com.sun.faces.facelets.impl.DefaultFaceletFactory", new DefaultFaceletFactoryCBP());
		integration.addIntegrationProcessor(cl, "com.sun.faces.facelets.impl.DefaultFacelet", new DefaultFaceletCBP());
		// With rebel.mojarra.nocache=false, no processor is registered for the cache class or its
		// nested Record and NoCache classes.
		if (NOCACHE) {
			integration.addIntegrationProcessor(cl,	"com.sun.faces.facelets.impl.DefaultFaceletCache", new DefaultFaceletCacheCBP());
			integration.addIntegrationProcessor(cl,	"com.sun.faces.facelets.impl.DefaultFaceletCache$Record", new RecordCBP());
			integration.addIntegrationProcessor(cl,	"com.sun.faces.facelets.impl.DefaultFaceletCache$NoCache", new NoCacheCBP());
		}

		integration.addIntegrationProcessor(cl, "com.sun.faces.config.ConfigureListener", new ConfigureListenerCBP());
		integration.addIntegrationProcessor(cl, "com.sun.faces.application.ApplicationImpl", new ApplicationImplCBP());

		// The same processor type is registered for two alternative scanner class names, each
		// built with a different string argument.
		integration.addIntegrationProcessor(cl, "com.sun.faces.config.AnnotationScanner", new AnnotationScannerCBP("2.0"));
		integration.addIntegrationProcessor(cl, "com.sun.faces.config.JavaClassScanningAnnotationScanner", new AnnotationScannerCBP("2.1"));
		// The array form lets one ClassFileCBP instance cover the nested ClassFile class of both
		// scanner variants.
		integration.addIntegrationProcessor(cl, new String[] { "com.sun.faces.config.AnnotationScanner$ClassFile", "com.sun.faces.config.JavaClassScanningAnnotationScanner$ClassFile" }, new ClassFileCBP());

		integration.addIntegrationProcessor(cl, "com.sun.faces.config.configprovider.BaseWebConfigResourceProvider", new BaseWebConfigResourceProviderCBP());
		integration.addIntegrationProcessor(cl, "com.sun.faces.config.processor.FaceletTaglibConfigProcessor", new FaceletTaglibConfigProcessorCBP());

		integration.addIntegrationProcessor(cl, "com.sun.faces.application.annotation.AnnotationManager", new AnnotationManagerCBP());
		integration.addIntegrationProcessor(cl, "com.sun.faces.config.ConfigManager$ProvideMetadataToAnnotationScanTask", new ProvideMetadataToAnnotationScanTaskCBP());
		integration.addIntegrationProcessor(cl, "com.sun.faces.facelets.util.Classpath", new ClasspathCBP());

		integration.addIntegrationProcessor(cl, "com.sun.faces.config.configprovider.MetaInfFaceletTaglibraryConfigProvider", new MetaInfFaceletTaglibraryConfigProviderCBP());

		integration.addIntegrationProcessor(cl,
				"com.sun.faces.application.annotation.NamedEventConfigHandler",
				new NamedEventConfigHandlerCBP());
		integration.addIntegrationProcessor(cl,
				"com.sun.faces.config.InitFacesContext",
				new InitFacesContextCBP());

		integration.addIntegrationProcessor(cl,
				"com.sun.faces.flow.FlowDiscoveryCDIExtension",
				new FlowDiscoveryCDIExtensionCBP());

		integration.addIntegrationProcessor(cl,
				"com.sun.faces.config.processor.FacesFlowDefinitionConfigProcessor$PerformDeferredFlowProcessing",
				new PerformDeferredFlowProcessingCBP());

		integration.addIntegrationProcessor(cl, "com.sun.faces.application.ApplicationAssociate$PostConstructApplicationListener",
				new PostConstructApplicationListenerCBP());

		integration.addIntegrationProcessor(cl, "com.sun.faces.application.view.FaceletViewHandlingStrategy",
				new FaceletViewHandlingStrategyCBP());

		integration.addIntegrationProcessor(cl,	"com.sun.faces.flow.FlowHandlerImpl",
				new FlowHandlerImplCBP());

		// Fully qualified here because its simple name clashes with the imported
		// cbp.ApplicationImplCBP used for Mojarra's ApplicationImpl.
		integration.addIntegrationProcessor(cl,	"org.portletfaces.bridge.application.ApplicationImpl",
				new org.zeroturnaround.jrebel.mojarra.portletfaces.ApplicationImplCBP());

		// One SingleAfterBeanDiscoveryCBP instance is shared by both CDI extension class names.
		integration.addIntegrationProcessor(cl,	new String[] {
				"com.sun.faces.application.view.ViewScopeExtension",
				"com.sun.faces.flow.FlowCDIExtension" },
				new SingleAfterBeanDiscoveryCBP());

		integration.addIntegrationProcessor(cl,	"com.sun.faces.application.NavigationHandlerImpl",
				new NavigationHandlerImplCBP());

                integration.addIntegrationProcessor(cl,
				"com.sun.faces.config.processor.NavigationConfigProcessor",
				new NavigationConfigProcessorCBP());

		integration.addIntegrationProcessor(cl,
				"com.sun.faces.renderkit.ClientSideStateHelper",
				new ClientSideStateHelperCBP());

                // Unlike the other registrations, this uses the overload without a class loader.
                // It covers two alternative Jandex provider class names with one instance.
                integration.addIntegrationProcessor(new String[] {
                            "org.jboss.as.jsf.injection.JandexAnnotationProvider",
                            "org.jboss.as.web.deployment.jsf.JandexAnnotationProvider" },
                        new JandexAnnotationProviderCBP());

	}

	@Override
	public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
		// The plugin applies only when a class resource for WebConfiguration can be found, the
		// same class that preinit registers first.
		return crs.getClassResource("com.sun.faces.config.WebConfiguration") != null;
	}

	@Override
	public String getAuthor() {
		// Null means no author is given.
		return null;
	}

	@Override
	public String getDescription() {
		// Returns HTML list-item fragments joined into one string, so callers receive markup
		// rather than plain text.
		return "<li>Reloads JSF configuration and reconfigures managed beans.</li>" + "<li>Refreshes Mojarra annotation and XML-based configuration.</li>"
				+ "<li>Turns on Mojarra development mode and Facelet refreshing.</li>";
	}

	@Override
	public String getId() {
		return "mojarra_plugin";
	}

	@Override
	public String getName() {
		return "Mojarra plugin";
	}

	@Override
	public String getWebsite() {
		// Null means no website is given.
		return null;
	}

	@Override
	public String getSupportedVersions() {
		return "1.2+";
	}

	@Override
	public String getTestedVersions() {
		// A comma-separated list of release strings, returned verbatim.
		return "1.2_04-b20-p03, 1.2_13-b01-FCS, 2.0.6-FCS, 2.1.3-FCS, 2.2.0";
	}
}
