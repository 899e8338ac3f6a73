package com.garvalio.framework.container;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the beans of the running Spring context. As a BeanFactoryPostProcessor it is
 * created before every ordinary bean, so the context is already here when other beans' field
 * initialisers ask for a bean.
 */
@Component
public class AppContainer implements ApplicationContextAware, BeanFactoryPostProcessor {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		// Static, so the context set last wins if a second context starts in the same class
		// loader.
		context = applicationContext;
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
		// nothing to do
	}

	/**
	 * @throws org.springframework.beans.factory.NoSuchBeanDefinitionException when there is no such bean
	 */
	public static <T> T getBean(Class<T> type) {
		// Called before Spring has set the context, this throws NullPointerException.
		return context.getBean(type);
	}
}
