package com.brinetia.brinetia.services
