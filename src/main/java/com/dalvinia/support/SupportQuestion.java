package com.dalvinia.support;

public class SupportQuestion
{
}
